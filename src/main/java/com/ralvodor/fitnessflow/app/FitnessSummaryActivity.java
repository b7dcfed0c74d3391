/*
 * Shows the summary of one finished workout, rebuilt from a FitnessSession JSON string passed as
 * an intent extra by either getStartIntent. onCreate parses that string and fills in the total
 * time, the per-exercise list and the share buttons. When the total is zero it switches to a
 * no-workout display instead, which also happens if the extra is missing or the session
 * constructor throws. The note typed by the user is written to the cached session in onStop, and
 * the list adapter's thumbnails are released in onDestroy.
 */
package com.ralvodor.fitnessflow.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.activity.FitnessFlowBaseActivity;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.fitnessflow.share.FacebookHandler;
import com.ralvodor.fitnessflow.share.FitnessFlowShareUtil;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.lib.sharing.TwitterShareUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;
import com.ralvodor.lib.utils.TimeUtil;

public class FitnessSummaryActivity extends FitnessFlowBaseActivity {
	private static final String TAG = FitnessSummaryActivity.class.getSimpleName();

	/**
	 * Workout length in seconds read from the session; it stays 0 when nothing could be read, and
	 * 0 selects both the no-workout display in onCreate and the sound in onServiceBound.
	 */
	private int mTotalExerciseSecs;
	private EditText mNoteView;
	private FitnessSummaryAdapter mAdapter;
	/**
	 * Image for the Facebook post: the session's own image, or the app's Facebook image when the
	 * session gives none or could not be read.
	 */
	private String mSessionImageUrl;

	/**
	 * The extra key must match the one read in onCreate; a null string is stored as is and is then
	 * tracked there as summary_null_json.
	 */
	public static Intent getStartIntent(Context context, String fitnessSessionJsonStr) {
		Intent i = new Intent(context, FitnessSummaryActivity.class);
		i.putExtra("com.ralvodor.fitnessflow.fitnessSession", fitnessSessionJsonStr);
		return i;
	}

	/**
	 * A null session becomes a null extra, so the summary opens in its no-workout state.
	 */
	public static Intent getStartIntent(Context context, FitnessSession session) {
		return getStartIntent(context, (session == null) ? null : session.getJSONString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.verbose(TAG, "onCreate().");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fitness_summary_activity);

		mTotalExerciseSecs = 0;
		mSessionImageUrl = null;
		mNoteView = (EditText)findViewById(R.id.exerciseNote);
		String duration = null;

		// get summary data
		Intent startIntent = getIntent();
		final String fitnessSessionData = startIntent.getStringExtra("com.ralvodor.fitnessflow.fitnessSession");
		if (fitnessSessionData == null) {
			GanUtil.trackEventCategory("activity_errors", "summary_null_json");
		} else {
			// Any exception from parsing or list setup is only tracked; fields not yet assigned
			// keep their defaults, so a failure in the FitnessSession constructor leaves the total
			// at 0 and the empty summary is shown.
			try {
				final FitnessSession session = new FitnessSession(fitnessSessionData);
				mTotalExerciseSecs = session.getSessionDuration();
				mSessionImageUrl = session.getImageUrl();
				// duration stays null when no session was read, and the share description is built
				// from it.
				duration = FitnessSession.getFormattedDurationString(this, session.getSessionDuration());
					// The adapter is kept in a field so onDestroy can release its thumbnails; it
					// stays null when the session could not be read.
					ListView lv = (ListView) findViewById(R.id.exerciseSummaryListView);
					mAdapter = new FitnessSummaryAdapter(this, session);
					lv.setAdapter(mAdapter);
			} catch (Exception e) {
				GanUtil.trackEventCategory("activity_errors", "summary_bad_session_json");
			}
		}

		if (mSessionImageUrl == null) {
			mSessionImageUrl = FitnessFlowShareUtil.getFacebookImageUrlForApp();
		}

		// If no exercises were completed, warn user
		if (mTotalExerciseSecs == 0) {
			// A zero total, whether from an empty workout or a missing or unreadable session,
			// replaces the title and the time with the no-workout texts.
			TextView title = (TextView)findViewById(R.id.summaryTitleBar);
			title.setText(R.string.no_workout_summary);

			TextView totalTimeText = ((TextView)findViewById(R.id.totalTimeText));
			totalTimeText.setText(R.string.frowney_face);

			// don't allow user to enter notes on a workout that doesn't exist
			mNoteView.setEnabled(false);
		} else {
			mNoteView.setEnabled(true);
			TextView totalTimeText = ((TextView)findViewById(R.id.totalTimeText));
			totalTimeText.setText(TimeUtil.getFormattedTimeString(mTotalExerciseSecs));
		}

		View done = findViewById(R.id.summaryDoneButton);
		done.setOnClickListener(mDoneClickListener);

        // setup the share button for Facebook
        Bundle fbBundle = FacebookHandler.getFacebookBundle(mSessionImageUrl,
                FitnessFlowShareUtil.getFacebookLink("fb_2"),
                FitnessFlowShareUtil.getFacebookPostTitleForWorkout(this, mTotalExerciseSecs, false),
                FitnessFlowShareUtil.getFacebookPostDesc(this, duration));
        // Both share listeners are built once here; the Facebook title uses the total seconds even
        // when it is zero.
        findViewById(R.id.facebookButton).setOnClickListener(FitnessFlowShareUtil.getFacebookShareListener(
                FitnessSummaryActivity.this, fbBundle, "summary_share")
        );

		// setup the share button for Twitter
		findViewById(R.id.twitterButton).setOnClickListener(TwitterShareUtil.getShareViaTwitterListener(this,
                getString(R.string.fitness_flow_twitter_subject), FitnessFlowShareUtil.getWorkoutTweet(this, "twt2")));
	}

	/**
	 * The note is saved each time the activity stops, not only when Done is pressed; it is trimmed
	 * first, and blank or whitespace-only notes are not written.
	 */
	@Override
	protected void onStop() {
		Log.verbose(TAG, "onStop().");
		super.onStop();
		// attempt to store the note this user just made to the cached version
		// of the session just completed
		final String noteStr = mNoteView.getText().toString().trim();
		if (!StringUtil.isNullOrEmpty(noteStr)) {
			CacheUtil.saveNoteToMostRecentSession(noteStr);
		}
	}

	@Override
	protected void onDestroy() {
		// Guarded because the adapter only exists after a successful session read; the reference
		// is dropped after its thumbnails are released.
		super.onDestroy();
		if (mAdapter != null) {
			mAdapter.releaseThumbnails();
			mAdapter = null;
		}
	}

	@Override
	protected void onServiceBound() {
        // if no exercises were completed, indicate this with an 'womp womp womp' sound
        if (mTotalExerciseSecs == 0 && getService() != null)
            getService().playWahWahSound();
	}

	/** Handle result from Facebook sharing */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.verbose(TAG, "Activity result: %d, %d", requestCode, resultCode);
		// Only results carrying the Facebook request code are passed to the Facebook handler; all
		// others are left to the base class.
		if (requestCode == FacebookHandler.getRequestCode()) {
			FacebookHandler.handleOnActivityResult(this, requestCode, resultCode, data);
		}
	}

	/**
	 * Done just closes the summary; any note is still saved by onStop as the activity stops.
	 */
	private final View.OnClickListener mDoneClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};
}
