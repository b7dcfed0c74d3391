/*
 * Shows one past workout read-only. getStartIntent packs the session as a JSON string plus two
 * indices, and onCreate rebuilds the session from them. onCreate then fills the summary list, the
 * disabled note, the title, the total time and the share buttons, and shows the do-again button
 * only for session types this app edition can replay. Do-again starts FitnessFlowService with the
 * session JSON, opens the replay screen and closes this one. A static helper turns a number of
 * seconds into an English phrase.
 */
package com.ralvodor.fitnessflow.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.activity.FitnessFlowBaseActivity;
import com.ralvodor.fitnessflow.app.FitnessFlowReplayActivity;
import com.ralvodor.fitnessflow.app.FitnessFlowService;
import com.ralvodor.fitnessflow.app.FitnessSummaryAdapter;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.fitnessflow.share.FacebookHandler;
import com.ralvodor.fitnessflow.share.FitnessFlowShareUtil;
import com.ralvodor.lib.Constants;
import com.ralvodor.lib.sharing.TwitterShareUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;
import com.ralvodor.lib.utils.TimeUtil;

import org.json.JSONException;

public class HistoryDetailActivity extends FitnessFlowBaseActivity {
	
	private static final String TAG = HistoryDetailActivity.class.getSimpleName();
	
	/**
	 * Created in onCreate and released in onDestroy, which frees its YouTube thumbnails.
	 */
	private FitnessSummaryAdapter mAdapter;
	private String mNoteText;
	private EditText mNoteView;
	private int mTotalExerciseSecs;
	private String mSessionImageUrl;
	private FitnessSession mFitnessSession;
	
	/** extra key for the session's index in the stored history */
	private static final String HISTORY_INDEX = "history_index";
	/**
	 * Extra key for the session's position in the list, used only to number the default title.
	 */
	private static final String HISTORY_DISPLAY_INDEX = "history_display_index";
	
	/** the index of the session in the history */
	@SuppressWarnings("unused")
	private int mIndex;
	
	private ImageView mDoAgainButton;
	
	/**
	 * Get an Intent to start the history summary activity for a fitness
	 * session
	 */
	public static Intent getStartIntent(Context context, FitnessSession fitnessSession, int sessionIndex, int sessionDisplayIndex) {
		Intent i = new Intent(context, HistoryDetailActivity.class);
		// The session is sent as its JSON text, and onCreate parses it back with the
		// FitnessSession(String) constructor.
		i.putExtra("com.ralvodor.fitnessflow.fitnessSession", fitnessSession.getJSONObject().toString());
		i.putExtra(HISTORY_INDEX, sessionIndex);
		i.putExtra(HISTORY_DISPLAY_INDEX, sessionDisplayIndex);
		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.verbose(TAG, "onCreate().");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fitness_summary_activity);
		
		Intent intent = getIntent();
		String str = intent.getStringExtra("com.ralvodor.fitnessflow.fitnessSession");
		mIndex = intent.getIntExtra(HISTORY_INDEX, -1);
		// If the extra is missing, the display index defaults to 0.
		int sessionDisplayIndex = intent.getIntExtra(HISTORY_DISPLAY_INDEX, 0);
		mTotalExerciseSecs = 0;
		mSessionImageUrl = null;
		mNoteText = null;
		mFitnessSession = null;
		String sessionType = null;
		String duration = null;
		String title = null;
		try {
			// Missing session JSON is recorded as an analytics event. The fields keep their null
			// or zero defaults, and the summary adapter is still built with a null session.
			if (str == null) {
				GanUtil.trackEventCategory("activity_errors", "history_null_session");
			} else {
				mFitnessSession = new FitnessSession(str);
				mNoteText = mFitnessSession.getNote();
				mTotalExerciseSecs = mFitnessSession.getSessionDuration();
				mSessionImageUrl = mFitnessSession.getImageUrl();
				sessionType = mFitnessSession.getSessionType();
				duration = FitnessSession.getFormattedDurationString(this, mFitnessSession.getSessionDuration());
				title = mFitnessSession.getSessionTitle();
			}
			
			ListView lv = (ListView) findViewById(R.id.exerciseSummaryListView);
			mAdapter = new FitnessSummaryAdapter(this, mFitnessSession);
			lv.setAdapter(mAdapter);
		} catch (JSONException e1) {
		}
		
		
		mNoteView = (EditText) findViewById(R.id.exerciseNote);
		// The note is read-only here: the hint is cleared and the field is disabled, so an empty
		// note shows as blank.
		mNoteView.setText(mNoteText);
		// remove the exercise note hint
		mNoteView.setHint("");
		mNoteView.setEnabled(false); // no editing here...
		
		mDoAgainButton = (ImageView) findViewById(R.id.summaryDoneButton);
		mDoAgainButton.setImageResource(R.drawable.do_again_button);
		// Lite sessions can always be run again, and pro sessions only in the pro app. Any other
		// case, including a null type when no session arrived, hides the button with INVISIBLE so
		// it still takes up layout space.
		if ("lite".equals(sessionType) || ("pro".equals(sessionType) && FitnessFlowApplication.isProApp()))
			mDoAgainButton.setOnClickListener(mDoAgainClickListener);
		else
			mDoAgainButton.setVisibility(View.INVISIBLE);
		
		// Sessions with no image of their own fall back to the app-wide Facebook image.
		if (mSessionImageUrl == null)
			mSessionImageUrl = FitnessFlowShareUtil.getFacebookImageUrlForApp();
		Bundle params = FacebookHandler.getFacebookBundle(mSessionImageUrl, 
				FitnessFlowShareUtil.getFacebookLink("fb_4"),
				FitnessFlowShareUtil.getFacebookPostTitleForWorkout(this, mTotalExerciseSecs, true),
				FitnessFlowShareUtil.getFacebookPostDesc(this, duration));
		// Both share listeners are built once, from the values read above.
		findViewById(R.id.facebookButton).setOnClickListener(FitnessFlowShareUtil.getFacebookShareListener(this, params, "history_detail"));
		findViewById(R.id.twitterButton).setOnClickListener(TwitterShareUtil.getShareViaTwitterListener(this, getString(R.string.fitness_flow_twitter_subject),
				FitnessFlowShareUtil.getWorkoutTweet(this, "twt4")));
		
        // set session title
        if (StringUtil.isNullOrEmpty(title))
        	title = FitnessSession.getDefaultSessionTitle(this, sessionDisplayIndex);
        ((TextView) findViewById(R.id.summaryTitleBar)).setText(title);
        
		TextView timeTv = (TextView) findViewById(R.id.totalTimeText);
		// Shows 0 seconds' worth of time when no session was parsed, because mTotalExerciseSecs
		// stays 0.
		timeTv.setText(TimeUtil.getFormattedTimeString(mTotalExerciseSecs));
	}
	
	@Override
	protected void onStart() {
		Log.verbose(TAG, "onStart().");
		super.onStart();
	}
	
	@Override
	protected void onServiceBound() {
		// N/A here...
	}
	
	@Override
	protected void onDestroy() {
		Log.verbose(TAG, "onDestroy().");
		super.onDestroy(); 
		// The adapter can be null if parsing failed before it was created, so it is released only
		// when it exists.
		if (mAdapter != null) {
			// release the adapter's YouTube thumbnails
			mAdapter.releaseThumbnails(); 
			mAdapter = null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.verbose(TAG, "Activity result: %d, %d", requestCode, resultCode);
		// handle result associated with facebook sharing
		if (requestCode == FacebookHandler.getRequestCode())
			FacebookHandler.handleOnActivityResult(this, requestCode, resultCode, data);
	}
	
	private final View.OnClickListener mDoAgainClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Proceeds only when the service reports that it is initialized or finished. In any
			// other state it just logs that state.
			if (!FitnessFlowService.isInitialized() && !FitnessFlowService.isFinished()) {
				// only allow doing a session again while the service is idle or finished
				Log.info(TAG, "onClick().  State is %s.", FitnessFlowService.getState().name());
			} else {
				Log.info(TAG, "Preparing workout.");

				// Disabled before the service starts, so repeated taps cannot launch a second run
				// before finish() takes effect.
				mDoAgainButton.setEnabled(false);

				// start the "do again flow"
				Intent i = FitnessFlowService.getStartFitnessFlowIntent(
						getApplicationContext(), mFitnessSession.getJSONString());
				startService(i);

				i = FitnessFlowReplayActivity.getStartIntent(getApplicationContext());
				startActivity(i);

				// Closes this screen once the replay activity has been started.
				finish();
			}
		}
	};

	/**
	 * Zero gives "". Short unit names are used only when hours, minutes and seconds are all
	 * non-zero: 3725 gives "1 hour, 2 mins, and 5 secs", 3605 gives "1 hour and 5 seconds", and 90
	 * gives "1 minute and 30 seconds".
	 */
	public static String getFormattedExerciseTimeString(int totalSecs) {
		if (totalSecs == 0)
			return "";
		
		StringBuilder builder = new StringBuilder();
		int numHrs = totalSecs / 3600;
		int numMins = (totalSecs % 3600) / Constants.SECONDS_PER_MINUTE;
		int numSecs = totalSecs % Constants.SECONDS_PER_MINUTE;
			
		final String[] longUnits = new String[] { "hour", "minute", "second" };
		final String[] shortUnits = new String[] { "hour", "min", "sec" };
		
		// only use short units if EACH unit is used
		String[] unitNames = (numHrs > 0 && numMins > 0 && numSecs > 0) ? shortUnits : longUnits;
		// strange flow so you can properly decide whether to put commas
		if (numHrs > 0) {
			builder.append(formatExerciseTime(numHrs, unitNames[0]));
			// After the hours, add a comma if both later parts follow, " and " if only one does,
			// and nothing if neither does.
			if (numMins > 0 && numSecs > 0) {
				builder.append(", ");
			} else if (numMins > 0 || numSecs > 0){
				builder.append(" and ");
			}
		}
		
		if (numMins > 0) {
			builder.append(formatExerciseTime(numMins, unitNames[1]));
			// After the minutes, add ", and " when hours came before and seconds follow, or " and
			// " when only seconds follow.
			if (numHrs > 0 && numSecs > 0) {
				builder.append(", and ");
			} else if (numSecs > 0){
				builder.append(" and ");
			}
		}
		
		if (numSecs > 0) {
			builder.append(formatExerciseTime(numSecs, unitNames[2]));
		}

		return builder.toString();
	}
	
	/**
	 * Returns "" for zero units and adds "s" for counts above 1: (1, "min") gives "1 min" and (2,
	 * "hour") gives "2 hours".
	 */
	private static String formatExerciseTime(int units, String unitName) {
		StringBuilder b = new StringBuilder();
		if (units == 0) {
			return "";
		} else {
			b.append(units);
			b.append(" ");
			b.append(unitName);
			if (units > 1) {
				b.append("s");
			}		
			return b.toString();
		}
	}
}
