/*
 * Shows the cached workout history in a list and lets the user open, edit, delete or replay
 * sessions. Each change replaces mHistory with a new history object and pushes it back into the
 * adapter. Title and note edits only mark the history dirty and are written to the cache in
 * onStop, while deletions are saved at once. A single EditDialogHelper builds each edit dialog,
 * keeps the chosen session's index and text, and owns the YouTube thumbnail loader, which
 * onDestroy and each new init release.
 */
package com.ralvodor.fitnessflow.menu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.activity.FitnessFlowBaseActivity;
import com.ralvodor.fitnessflow.app.FitnessFlowReplayActivity;
import com.ralvodor.fitnessflow.app.FitnessFlowService;
import com.ralvodor.fitnessflow.data.FitnessHistory;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.fitnessflow.share.FacebookHandler;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import org.json.JSONException;

public class HistoryActivity extends FitnessFlowBaseActivity {
	
	public static final String ACTION_KILL_HISTORY_ACTIVITY = "com.ralvodor.fitnessflow.KILL_HISTORY_ACTIVITY";
	
	private static final String TAG = HistoryActivity.class.getSimpleName();
	
    public static Intent getStartIntent(Context context){
    	return new Intent(context, HistoryActivity.class);
    }
	
	private HistoryAdapter mAdapter;
	private FitnessHistory mHistory; // a pointer to the FitnessHistory in the CacheUtil object
	private boolean mHistoryIsDirty; // set to re-cache the history if we edited it
	private EditDialogHelper mHelper;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.history_activity);
		FitnessFlowApplication.ensureInitialized(this);
		
		mHistory = CacheUtil.getFitnessHistory();
    
		final ListView lv = (ListView) findViewById(R.id.historyListView);
		mAdapter = new HistoryAdapter(this, mHistory);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(mHistoryClickListener);
		
		mHelper = new EditDialogHelper();
		mHistoryIsDirty = false;
		registerDestroyReceiverWithAutokill(ACTION_KILL_HISTORY_ACTIVITY);
	}

	@Override
	protected void onServiceBound() {
		// nothing to do
	}
	
	@Override
	protected void onStop() {		
		super.onStop();
		// Edits only set this flag, so several edits in one visit are written to the cache once
		// here; clearing the flag stops a later onStop from saving the same data again.
		if(mHistoryIsDirty){
        	CacheUtil.saveFitnessHistory(mHistory);
        	mHistoryIsDirty = false;
        }
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			// Cleared first so a late init callback releases its loader instead of keeping it.
			mHelper.mThumbnailView = null;
			mHelper.releaseThumbnail();
			mHelper = null;
		}
		if (mAdapter != null) {
			// The adapter releases its own thumbnail resources before its reference is dropped.
			mAdapter.releaseThumbnails();
			mAdapter = null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.verbose(TAG, "Activity result: %d, %d", requestCode, resultCode);
		// defer to facebook to handle these results
		if(requestCode == FacebookHandler.getRequestCode()){
			FacebookHandler.handleOnActivityResult(this, requestCode, resultCode, data);
		}		
	}
	
	/**
	 * Rebuilds the session twice, first with the new title and then with the note, and stores it
	 * back at the same index. Nothing is saved here; the caller marks the history dirty for
	 * onStop. A JSONException thrown before the assignment leaves mHistory and the adapter
	 * unchanged.
	 */
	private void updateHistory(int index, String title, String note) throws JSONException {
		FitnessSession session = mHistory.getSession(index);
		if(session != null){
			session = FitnessSession.addTitleToSession(session, title);
			session = FitnessSession.addNoteToSession(session, note);			 
			mHistory = FitnessHistory.addSessionToHistory(mHistory, session, index);
			mAdapter.setData(mHistory);
	        mAdapter.notifyDataSetChanged();
		}        
	}
	
	private void deleteSessionFromHistory(int index){
		try{
			// Unlike edits, a delete is written to the cache immediately; if the delete throws,
			// mHistory is not reassigned and the list keeps showing the old data.
			mHistory = FitnessHistory.deleteSessionFromHistory(mHistory, index);
			CacheUtil.saveFitnessHistory(mHistory);
			mAdapter.setData(mHistory);
			mAdapter.notifyDataSetChanged();
		} catch (JSONException e){
			GanUtil.trackEventCategory("activity_errors", 
									   "history_delete_session", e.getMessage());
			Toast.makeText(this, getString(R.string.error_deleting_from_history), Toast.LENGTH_LONG).show();
		}
	}
	
	protected void showEditDialog(int index){
		final FitnessSession session = mHistory.getSession(index);
		if(session != null){
			mHelper.init(session, index);
			final AlertDialog alert = mHelper.getAlertDialog();
			alert.show();
			// The size is changed after show(), starting from a copy of the window's current
			// attributes so that only width and height differ: a fixed width from resources and a
			// height that wraps the content.
			WindowManager.LayoutParams alertParams = new WindowManager.LayoutParams();
			alertParams.copyFrom(alert.getWindow().getAttributes());
			alertParams.width = getResources().getDimensionPixelOffset(R.dimen.edit_history_dialog_width);
			alertParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			alert.getWindow().setAttributes(alertParams);
		}
	}
	
	public void handleDoAgainClick(final FitnessSession session) {
		// Replay is refused unless the service is initialized or finished; this check runs before
		// the null check, so a bad service state is reported even for a null session.
		if (!FitnessFlowService.isInitialized() && !FitnessFlowService.isFinished()) {
			GanUtil.trackEventCategory("activity_errors", 
					"do_again_bad_state");
			showGenericReplayErrorToast();
		} else if (session == null) {
			GanUtil.trackEventCategory("activity_errors",
					"do_again_null_session");
			showGenericReplayErrorToast();
		} else {
			// Pro sessions replay only in the pro app and lite sessions replay in either. Any
			// other type, including null from a session stored without app_type, is treated as an
			// old workout.
			if (FitnessSession.EXTRA_PRO_APP.equals(session.getSessionType())) {
				if (!FitnessFlowApplication.isProApp()) {
					showReplayErrorToastForNonProApp();
					return;
				}
			} else if (!FitnessSession.EXTRA_LITE_APP.equals(session.getSessionType())) {
				showReplayErrorToastForOldWorkout();
				return;
			}
			
			// The service is started with the session's JSON before the replay screen opens.
			final Intent intent = FitnessFlowService
					.getStartFitnessFlowIntent(this, session.getJSONString());
			startService(intent);
			final Intent startIntent = FitnessFlowReplayActivity.getStartIntent(this);
			startActivity(startIntent);
		}
	}

	public void showReplayErrorToastForNonProApp() {
		Toast.makeText(this, R.string.error_replaying_pro_workout,
				Toast.LENGTH_LONG).show();
	}

	public void showReplayErrorToastForOldWorkout() {
		Toast.makeText(this, R.string.error_replaying_old_workout,
				Toast.LENGTH_LONG).show();
	}

	public void showGenericReplayErrorToast() {
		Toast.makeText(this, R.string.error_replaying_workout_generic,
				Toast.LENGTH_LONG).show();
	}

	public void onTitleBarClick(View v) {
		finish(); // if the user clicks on the title, close this activity
	}

	private final AdapterView.OnItemClickListener mHistoryClickListener =
		new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The workout number counts down from the row count: with 5 rows, position 0 is
				// sent as number 5 and position 4 as number 1.
				FitnessSession session = (FitnessSession) parent.getItemAtPosition(position);
				// pass the session to the detail activity, as well as the workout # and the total number of workouts
				Intent startIntent = HistoryDetailActivity.getStartIntent(getApplicationContext(), 
																		  session,
																		  position,
																		  parent.getCount()-position);
				startActivity(startIntent);						
			}
	};
	
	
	/**
	 * One instance is reused for every edit dialog; it holds the index, title, note and thumbnail
	 * id of the session being edited, plus that dialog's views and thumbnail loader.
	 */
	private class EditDialogHelper{
		
		private int mSessionIndex;		
		private String mTitle;
		private String mNote;
		private String mThumbnailUrl;
		
		private YouTubeThumbnailView mThumbnailView;
		private YouTubeThumbnailLoader mThumbnailLoader;
		
		private EditText mTitleEditText;
		private EditText mNoteEditText;

		private void init(FitnessSession session, int sessionIndex){
			// The view reference is cleared before releasing, so an initialization still pending
			// for an earlier dialog's view no longer matches and releases its own loader.
			mThumbnailView = null;
			releaseThumbnail();
			mTitle = session.getSessionTitle();
			mNote = session.getNote();
			mThumbnailUrl = session.getThumbnailUrl();
			mSessionIndex = sessionIndex;
		}

		private AlertDialog getAlertDialog() {
			// A fresh view is inflated for each dialog; thumbnail initialization finishes later
			// through the listener, which keeps the loader only if this view is still the current
			// one.
			final View view = getLayoutInflater().inflate(R.layout.edit_history_dialog, null);
			mThumbnailView = (YouTubeThumbnailView)
					view.findViewById(R.id.edit_history_thumbnail);
			mThumbnailView.initialize(FitnessFlowApplication.getDeveloperKey(),
					getOnInitializedListener());
			mTitleEditText = (EditText) view.findViewById(R.id.edit_history_title);
			mTitleEditText.setText(mTitle);
			mNoteEditText = (EditText) view.findViewById(R.id.edit_history_note);
			mNoteEditText.setText(mNote);
			return new AlertDialog.Builder(HistoryActivity.this).setView(view)
					.setTitle(R.string.edit_workout_info)
					.setPositiveButton(getString(R.string.save), mOKClickListener)
					.setNeutralButton(getString(R.string.cancel), null)
					.setNegativeButton(getString(R.string.delete), mDeleteClickListener).create();
		}

        private final DialogInterface.OnClickListener mOKClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// Only the title is trimmed; the note is saved as typed.
				String newTitle = mTitleEditText.getText().toString().trim();
				String newNote = mNoteEditText.getText().toString();
				
				Log.verbose(TAG, "newTitle: %s", newTitle);
				Log.verbose(TAG, "newNote: %s", newNote);	
					
				try {
					updateHistory(mSessionIndex, newTitle, newNote);
					// This is set only after updateHistory succeeds, so a failed edit does not
					// trigger a save in onStop.
					mHistoryIsDirty = true;
				} catch (JSONException e) {
					GanUtil.trackEventCategory("activity_errors",
							"edit_history_ok_click", e.getMessage());
					Toast.makeText(HistoryActivity.this, getString(R.string.error_saving_to_history), Toast.LENGTH_LONG).show();
				}
			}
        };
        
        private final DialogInterface.OnClickListener mDeleteClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.verbose(TAG, "deleteClick()");
				// double check that the user wants to delete
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteSessionFromHistory(mSessionIndex);
					}        				
				};
				
				new AlertDialog.Builder(HistoryActivity.this)
				.setTitle(R.string.delete_workout)
				.setMessage(R.string.delete_workout_msg)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setPositiveButton(getString(R.string.delete), listener)
				.setNegativeButton(getString(R.string.cancel), null)
				.show();				
			}
        };

		private void releaseThumbnail() {
			if (mThumbnailLoader != null) {
				// release() may throw an IllegalStateException, which is ignored
				try {
					mThumbnailLoader.release();
				} catch (IllegalStateException e) {
					// do nothing
				}
				// The loader is dropped whether or not release() threw, so it is not released
				// twice.
				mThumbnailLoader = null;
			}
		}

		private YouTubeThumbnailView.OnInitializedListener getOnInitializedListener() {
			return new YouTubeThumbnailView.OnInitializedListener() {
				@Override
				public void onInitializationFailure(YouTubeThumbnailView thumbnailView, YouTubeInitializationResult error) {
					Log.error(TAG, "Thumbnail initialization failed!");
				}

				@Override
				public void onInitializationSuccess(YouTubeThumbnailView thumbnailView,
													YouTubeThumbnailLoader thumbnailLoader) {
					// A callback for a view that is no longer current (because init, a new dialog
					// or onDestroy replaced or cleared mThumbnailView) releases its loader at once
					// instead of storing it.
					if (thumbnailView == mThumbnailView) {
						mThumbnailLoader = thumbnailLoader;
						// The value comes from getThumbnailUrl, so it may be the stored thumbnail
						// or the longest exercise's video id. Null or empty values load nothing,
						// and an IllegalStateException from setVideo is reported as an analytics
						// event.
						if (!StringUtil.isNullOrEmpty(mThumbnailUrl)) {
							try {
								mThumbnailLoader.setVideo(mThumbnailUrl);
							} catch (IllegalStateException e) {
								GanUtil.trackEventCategory("activity_errors",
										"history_thumb_init", e.getMessage());
							}
						}
					} else {
						thumbnailLoader.release();
					}
				}
			};
		}
	}
}
