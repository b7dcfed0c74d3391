package com.ralvodor.fitnessflow.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayer.ErrorReason;
import com.google.android.youtube.player.YouTubePlayer.OnInitializedListener;
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener;
import com.google.android.youtube.player.YouTubePlayer.PlayerStyle;
import com.google.android.youtube.player.YouTubePlayerView;
import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.activity.FitnessFlowBaseActivity;
import com.ralvodor.fitnessflow.data.BaseExerciseInfo;
import com.ralvodor.fitnessflow.data.FitnessFlowExercise;
import com.ralvodor.fitnessflow.data.FitnessFlowSound.SoundType;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.fitnessflow.utils.FitnessFlowDialogUtil;
import com.ralvodor.fitnessflow.utils.FitnessFlowIntentUtil;
import com.ralvodor.fitnessflow.utils.FitnessFlowIntentUtil.FitnessFlowIntents;
import com.ralvodor.fitnessflow.utils.ResourceUtil;
import com.ralvodor.lib.utils.DialogUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Base class for a video player activity that plays a series of videos with a timer
 */
abstract public class FitnessFlowBaseVideoActivity extends FitnessFlowBaseActivity {
	private static final String TAG = FitnessFlowBaseVideoActivity.class.getSimpleName();

	protected boolean mShowInstructionOverlay; // true if we should show instructions to user first time
	// true if we should pause the player when the next exercise loads (can be overridden in subclass)
	// usually happens when we're about to show the instruction overlay to user
	protected boolean mPauseVideoWhenDoneLoading;
	protected FitnessFlowAdapter mAdapter;
	private boolean mSetupSoundPlayed, mShortDescSoundPlayed, mTitleSoundPlayed;
	protected ListView mExerciseListView;
	protected YouTubePlayer mPlayer;
	private TextView mExerciseTitleText;
	private TextView mExerciseTimeText, mTotalTimeText;
	private TextView mErrorText;
	private ProgressBar mLoadingSpinner;
	private TextView mExerciseTimeCaption;
	private ImageView mStopButton;
	private ImageView mCheerwordView;
	private boolean mIsOffline;
	private ViewSwitcher mTimerSwitcher;
	private Timer mTimer;
	private View mErrorTextBorder;
	private RelativeLayout.LayoutParams mExerciseListParams;
	private int mSecsSinceLastAnim;
	private int mSecsSinceLastSound;
	private int mSecsSinceLastCheerword;
	private boolean mCheckForFocus;
	private TranslateAnimation mErrorTextInAnim, mErrorTextOutAnim; // creates animations for error text on-demand
	
	private static final int SECS_BETWEEN_SOUNDS = 18;
	private static final int CHEERWORD_DISPLAY_SECS = 25;
	
	private static final String NEW_EXERCISE = "new_exercise";
	private static final String NEW_EXERCISES = "new_exercises";

	/* Create an intent which indicates a new exercise is loading and ready to play. */
	public static Intent getNewExerciseLoadedIntent(Context context, int exerciseId) {
		Intent i = new Intent(
				FitnessFlowIntentUtil.getStringForIntentKey(context,
						FitnessFlowIntents.BROADCAST_NEW_EXERCISE_LOADED));
		i.putExtra(NEW_EXERCISE, exerciseId);
		return i;
	}
	
	/* Create an intent which indicates all the latest exercises have been loaded into a workout.  Pass IDs of all new exercises. */
	public static Intent getAllExercisesLoadedIntent(Context context, Set<Integer> exerciseIDs) {
		Intent i = new Intent(
				FitnessFlowIntentUtil.getStringForIntentKey(context,
						FitnessFlowIntents.BROADCAST_ALL_EXERCISES_LOADED));
		// Without IDs no extra is added, and receivers then get a null list.
		if (exerciseIDs != null) {
			// Copied into an ArrayList because the Intent extra accepts only that type.
			ArrayList<Integer> ids = new ArrayList<Integer>(exerciseIDs);
			i.putIntegerArrayListExtra(NEW_EXERCISES, ids);
		}
		return i;
	}
	
	/* Create an intent indicating that all new workout content has been downloaded to set of workouts cache the app maintains */
	public static Intent getContentDownloadCompleteIntent(Context context) {
		return new Intent(
				FitnessFlowIntentUtil.getStringForIntentKey(context,
						FitnessFlowIntents.BROADCAST_CONTENT_DOWNLOAD_COMPLETE));
	}

	/**
	 * Every caller catches the IllegalStateException and treats it as "no service", so service
	 * calls become no-ops until the service binds.
	 */
	protected FitnessFlowService getFitnessService() throws IllegalStateException {
		if (super.getService() == null) {
			Log.error(TAG, "getFitnessService() returned null.");
			GanUtil.trackEventCategory("activity_errors", "null_service");
			throw new IllegalStateException("Service not found.");
		}
		return super.getService();
	}

	/**
	 * The return value is true when a new exercise took over this tick, which also skips this
	 * tick's sounds.
	 */
	protected abstract boolean checkForNewExercise(int secs);
	protected abstract BaseExerciseInfo getExerciseToResume();
	protected abstract void handleServiceBound();
	protected abstract boolean shouldShowInstructionOverlay();
	protected abstract void handleExerciseLoaded(int exerciseId);
	protected abstract void handleAllExercisesLoaded(List<Integer> exerciseIDs);
	protected abstract void handleContentDownloadComplete();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.verbose(TAG, "onCreate().");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fitness_flow_activity);

		// add intent filters
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(FitnessFlowIntentUtil.getStringForIntentKey(this,
				FitnessFlowIntents.BROADCAST_NEW_EXERCISE_LOADED));
		intentFilter.addAction(FitnessFlowIntentUtil.getStringForIntentKey(this,
				FitnessFlowIntents.BROADCAST_ALL_EXERCISES_LOADED));
		intentFilter.addAction(FitnessFlowIntentUtil.getStringForIntentKey(this,
				FitnessFlowIntents.BROADCAST_CONTENT_DOWNLOAD_COMPLETE));
		// All three workout broadcasts go to one receiver, which tells them apart by action
		// string.
		registerReceiverWithAutokill(mWorkoutBroadcastReceiver, intentFilter);

		// Initialize the player view.  Just provide developer key.
		YouTubePlayerView youTubeView =
				(YouTubePlayerView) findViewById(R.id.youTubeView);
		// Initialization is asynchronous. mPlayer stays null until onInitializationSuccess, so
		// code must check it before use.
		youTubeView.initialize(FitnessFlowApplication.getDeveloperKey(),
				mOnInitializedListener);

		// reset tracking metrics
		mSecsSinceLastSound = 0;
		mSecsSinceLastAnim = 0;

		// grab pointers to some of our views
		mExerciseTitleText = (TextView) findViewById(R.id.fitnessFlowTitleBar);
		createTimerSwitcher();
		mStopButton = (ImageView) findViewById(R.id.stopButton);
		mStopButton.setOnClickListener(mStopClickListener);
		
		// on low-width devices there isn't enough room for the logo so hide it - but the timers are more important
		if (getScreenWidthDP() < 540) {
			// Below 540 dp there isn't room for both the logo and the timers.
			findViewById(R.id.fitness_flow_grey_logo).setVisibility(View.GONE);
        }

		// set up our longList adapter for exercise data thumbnails
		mAdapter = new FitnessFlowAdapter(this);
		mExerciseListView = (ListView) findViewById(R.id.fitnessListView);
		mExerciseListParams = (RelativeLayout.LayoutParams) mExerciseListView.getLayoutParams();
		// hook up to video display elements
		mCheerwordView = (ImageView) findViewById(R.id.cheerwordView);
		mLoadingSpinner = (ProgressBar) findViewById(R.id.loadingSpinner);
		// load image resources into our enums we will use to delegate cheerword pictures
		ResourceUtil.initCheerwords(getApplicationContext().getResources());
		// hook up TextView responsible for displaying error messages when needed and create our animations for showing and hiding it
		mErrorText = (TextView) findViewById(R.id.errorText);
		mErrorTextBorder = findViewById(R.id.errorBorder);
		mErrorTextInAnim = null;
		mErrorTextOutAnim = null;
		// the first time we see the window gain focus we should resume our workout
		mCheckForFocus = true;
		// if we should only show the intro overlay before the first exercise plays, don't show workout game until player inits
		// pause video automatically when it finishes initializing
		// don't resume workout in onWindowFocusChanged or onResume until its dismissed by showing intro overlay explaining game
		mShowInstructionOverlay = shouldShowInstructionOverlay();
		// Must follow shouldShowInstructionOverlay, because tryToResumeWorkout reads this flag.
		if (mShowInstructionOverlay) {
			showInstructionOverlay();
		}
	}

	@Override
	protected void onStart() {
		Log.verbose(TAG, "onStart().");
		super.onStart();
		mPauseVideoWhenDoneLoading = false;
	}

	@Override
	protected void onResume() {
		Log.verbose(TAG, "onResume().");
		super.onResume();
		tryToResumeWorkout();
	}

	@Override
	protected void onServiceBound() {
		Log.verbose(TAG, "onServiceBound()");
		
		// if bound to a finished service, show it
		if (FitnessFlowService.isFinished()) {
			// Session stays null when the service is missing or its JSON fails, and the summary
			// then receives a null JSON string.
			FitnessSession session = null;
			try {
				session = getFitnessService().getCompletedFitnessSession();
			} catch (IllegalStateException e) {
				// no worries
			} catch (JSONException e) {
				GanUtil.trackEventCategory("activity_errors", "completed_session_json_error");
			}
			// launch into summary and finish this activity
			showWorkoutSummary(session);
		} else {
			handleServiceBound();

			// try to resume workout
			tryToResumeWorkout();
		}
    }

	@Override
	protected void onPause() {
		Log.verbose(TAG, "onPause().");
		// Lets the next onResume or focus gain resume the workout again after this pause.
		mCheckForFocus = true;
		// stop exercise sound
		if(FitnessFlowService.isFitnessFlowing()) {
			stopSounds();
			try {
				getFitnessService().pauseWorkout();
			} catch (IllegalStateException e) {
				//no worries
			}
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		cancelTimer();
	}

	@Override
	protected void onDestroy() {
		Log.verbose(TAG, "onDestroy().");
		super.onDestroy();
		// null out anything that might be holding expensive resources
		mLoadingSpinner = null;
		if (mPlayer != null) {
			try {
				mPlayer.release();
			} catch (IllegalStateException e) {
				// no worries
			}
			mPlayer = null;
		}
		if (mAdapter != null) {
			mAdapter.releaseThumbnails();
			mAdapter = null;
		}
		cancelTimer();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.debug(TAG, "onWindowFocusChanged(). Window %s focus.", hasFocus ? "has" : "does not have");
		tryToResumeWorkout();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.info(TAG, "onActivityResult(). Request code %d, resultCode %d", requestCode, resultCode);
		// Re-initializes after the user returns from the recovery screen opened by the
		// initialization error dialog.
		if (requestCode == FitnessFlowDialogUtil.INITIALIZATION_ERROR_REQUEST_CODE) {
			// after initialization recovery, initialize the YouTubePlayerView again to try loading it
			YouTubePlayerView youTubeView = (YouTubePlayerView) findViewById(R.id.youTubeView);
			youTubeView.initialize(FitnessFlowApplication.getDeveloperKey(), mOnInitializedListener);
		}
	}

	/**
	 * The workout can only be resumed now if YouTube player activity has loaded and returned focus
	 */
	private void tryToResumeWorkout() {
		Log.info(TAG, "tryToResumeWorkout().");
		if (mShowInstructionOverlay) {
			// While the instruction overlay is up, any video that starts playing is paused at once
			// in onPlaying. onStart clears this flag, and onResume sets it again right after.
			mPauseVideoWhenDoneLoading = true;
		}
		// if we just launched the activity and the player is loaded and focused, resume
		if (mCheckForFocus && hasWindowFocus() && (super.getService() != null) && (mPlayer != null)) {
			// Resume needs window focus, a bound service and an initialized player. These arrive
			// in any order through onResume, onWindowFocusChanged, onServiceBound and
			// onInitializationSuccess, and this flag makes sure only the first call with all three
			// present resumes. onPause sets it again.
			mCheckForFocus = false;
			resumeWorkout();
		}
	}

	/**
	 * Cancels the current timer created for this activity
	 */
	private void cancelTimer() {
		Log.info(TAG, "cancelTimer().");
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Stops the currentActivity's timer and restarts it from 0
	 */
	private void resetTimer() {
		Log.info(TAG, "resetTimer().");
		cancelTimer();
		mTimer = new Timer();
	}

	/**
	 * Resumes the workout at the exercise to resume and restarts the clock
	 */
	public void resumeWorkout() {
		Log.info(TAG, "resumeWorkout().  Workout state is %s", FitnessFlowService.getState().name());
		// we should start the exercise the user was last looking at
		BaseExerciseInfo e = getExerciseToResume();
		if (e != null) {
			// determine whether we should show an offline notice before or after the exercise loads
			if (FitnessFlowService.isOffline(this)) {
				showErrorText(getString(R.string.offline_notice));
			}
			// Sound flags are reset below so the title, setup and short-description cues replay
			// for the resumed exercise.
			int pos = mAdapter.getPositionOfExercise(e);
			mExerciseListView.setSelection(pos);
			// reset our local vars already tracking the last exercise's ID
			mTitleSoundPlayed = false;
			mSetupSoundPlayed = false;
			mShortDescSoundPlayed = false;
			// Same exercise: resume its video rather than restarting the exercise in the service.
			if (e.getId() != getCurExerciseId()) {
				startNewExercise(e);
			} else {
				// set video to resume playing from desired spot
				resumeExercise(e, true);
			}

			// update our title bar
			mExerciseTitleText.setText(e.getTitle());
			// Cancels any earlier Timer, so only one FitnessFlowTimerTask ever ticks. The task
			// then runs right away and every 1000 ms until onStop, onDestroy, finish or cancel.
			resetTimer();
			// update clock every second while app is running
			mTimer.scheduleAtFixedRate(new FitnessFlowTimerTask(), 0, 1000);
		} else {
			GanUtil.trackEventCategory("activity_errors", "resume_workout_no_exercise");
			showErrorDialog();
		}
	}

	protected void finishWorkout() {
		Log.info(TAG, "stopWorkout().");
		FitnessSession session = null;
		// Doing nothing when the service is already finished keeps the session from being ended
		// and saved twice.
		if (!FitnessFlowService.isFinished()) {
			try {
				FitnessFlowService s = getFitnessService();
				GanUtil.trackEventCategory("fitness_flow", "end_session", String.valueOf(s.getSessionDuration()));
				s.finishWorkout(); // do not save workout to history yet
				s.playEndWorkoutSound();
				session = s.getCompletedFitnessSession();

				// make sure the completed workout is killed and the history activity is kicked out
				sendBroadcast(new Intent("com.ralvodor.fitnessflow.KILL_HISTORY_ACTIVITY"));
				
			} catch (IllegalStateException e) {
				//no worries
			} catch (JSONException e) {
				GanUtil.trackEventCategory("activity_errors", "finish_workout_json_error");
			}
			// only save session if we recorded some data
			if ((session != null) && (session.getNumExercises() > 0)) {
				// Sessions with no exercises are not saved to history. A session that failed to
				// load is passed on as null.
				CacheUtil.saveNewSessionToHistory(session);
			}
			cancelTimer();
			showWorkoutSummary(session);
		}
	}

	private void cancelWorkout() {
		Log.info(TAG, "cancelWorkout()");
		try {
			getFitnessService().cancelFitnessFlow();
		} catch (IllegalStateException e) {
			//no worries
		}
		cancelTimer();
		finish();
	}

	/*
	 * Start an activity to show a summary of the completed workout
	 */
	private void showWorkoutSummary(FitnessSession s) {
		Log.info(TAG, "showWorkoutSummary().");
		String sJson = s == null ? null : s.getJSONString();
		Intent intent;
		if (FitnessFlowApplication.isProApp()) {
			intent = FitnessSummaryActivity.getStartIntent(getApplicationContext(), sJson);
		} else {
			intent = UpsellActivity.getStartIntent(getApplicationContext(), sJson);
		}
		
		startActivity(intent);
		// Both summary paths close this activity, so the workout screen never stays on the back
		// stack behind them.
		finish();
	}

	/**
	 * Randomly get the drawable resource for a cheerword and make it a visible overlay
	 *
	 * @param showSpinner true to show a spinner on screen while the cheerword cycles (i.e. while the video loads)
	 */
	@SuppressWarnings("deprecation")
	private void showRandomCheerword(boolean showSpinner) {
		// if the player already finished we don't want to start displaying new cheerword
		// doing so causing a bug where it could display prematurely and then flash the old cheerword before player would stop it again
		if (FitnessFlowService.isFitnessFlowing()) {
			// get list of images available and randomly choose one
			TypedArray images = ResourceUtil.getCheerwordIds();
			if (images == null) {
				return;
			}
			// The index must fall within images.length() for getDrawable.
			int random = FitnessFlowService.getRandomInt(images.length());
			Log.info(TAG, "Displaying cheerword.  Displaying %d of %d available cheerwords.", random, images.length());
			try {
				mCheerwordView.setImageDrawable(images.getDrawable(random));
				mCheerwordView.setVisibility(View.VISIBLE);
				// reset our cheerword tracker
				mSecsSinceLastCheerword = 0;
				mLoadingSpinner.setVisibility(showSpinner ? View.VISIBLE : View.GONE);
			} catch (OutOfMemoryError e) {
				// caught so a failed cheerword image does not end the workout; the shared array
				// stays unrecycled, as ResourceUtil hands the same instance to every call
				GanUtil.trackEventCategory("activity_errors", "cheerword_oom");
			}
		}
	}

	protected void safeLoad(String videoId) {
		// A null or empty id loads nothing and leaves the current video as it is.
		if (!StringUtil.isNullOrEmpty(videoId)) {
			try {
				mPlayer.loadVideo(videoId);
			} catch (IllegalStateException e) {
				showYouTubeErrorDialog();
			}
		}
	}

	protected void safePlay() { 
		try {
			mPlayer.play();
		} catch (IllegalStateException e) {
			showYouTubeErrorDialog();
		}
	}
	
	protected void safePause() {
		try {
			mPlayer.pause();
		} catch (IllegalStateException e) {
			showYouTubeErrorDialog();
		}
	}	

	protected void changeCurrentVideo(BaseExerciseInfo e) {
		// hide the offline notice if the internet came back
		if (mIsOffline && (!FitnessFlowService.isOffline(this))) {
			hideErrorText();
		}
		// Pause before loading the next video so the handler doesn't start the video twice.
		safePause(); // so handler doesn't start video twice
		
		// stop any sounds that may be playing
		stopSounds();
		startNewExercise(e);

		// show cheerword while we load (don't animate it in if its already visible)
		if (mCheerwordView.getVisibility() != View.VISIBLE) {
			// true shows the spinner until onPlaying hides both the spinner and the cheerword.
			showRandomCheerword(true);
		}

		if (e != null) {
			mExerciseTitleText.setText(e.getTitle());
		}

		resetTimerView();

		// reset tracking variables
		mSecsSinceLastSound = 0;
		// reset sound flags so the sounds of the new exercise get played
		mTitleSoundPlayed = false;
		mSetupSoundPlayed = false;
		mShortDescSoundPlayed = false;
		// A new exercise clears any pending pause request, so it plays as soon as it loads.
		mPauseVideoWhenDoneLoading = false;
	}
	
	private void startNewExercise(BaseExerciseInfo e) {
		Log.info(TAG, "startNewExercise().");
		if (e == null) {
			GanUtil.trackEventCategory("activity_errors", "start_exercise_null");
			showErrorText(getString(R.string.error_notice));
		} else {
			// turn off audio notices for previous video before we load new one
			try {
				getFitnessService().prepareNextExercise(e.getId());
			} catch(IllegalStateException exc) {
				//no worries
			}
			// Offline, no video will load and onPlaying will not fire. The service therefore has
			// to be told directly that this exercise started.
			if (mIsOffline) {
				// if no view available to play video current, change record of current exercise anyway
				try {getFitnessService().startExercise(e.getId());} catch(IllegalStateException exc) {/*no worries*/}
			} else if (mPlayer != null) {
				// Online, the service starts the exercise later, in onPlaying.
				safeLoad(e.getVideoId());
			}
		}
	}

	protected void startRestExercise() {
		FitnessFlowService ss = null; 
		try { ss = getFitnessService();} catch(IllegalStateException e) {/*no worries*/}
		if (ss != null) {
			FitnessFlowExercise rest = ss.getRestExercise();
			if (rest != null) {
				// since this is a pivotal event in the exercising cycle turn off any sounds still playing
				stopSounds();
				ss.startExercise(rest.getId());
				mExerciseTitleText.setText(rest.getTitle());
				// asynchronously load video and set it to start playing on return
				safeLoad(rest.getVideoId());
			} 
			// Timer view resets even when the service has no rest exercise.
			resetTimerView();
		}
	}
	
	/**
	 * Go back to the Exercise thats currently lined up in our fitness data arraylist
	 * @param loadVideo true  if the video should reload from the beginning, false if you only want to should continue
	 */
	protected void resumeCurExercise(boolean loadVideo) {
		BaseExerciseInfo cur = null;
		try {
			cur = getFitnessService().getCurExercise();
			if (cur != null) {
				resumeExercise(cur, loadVideo);
			}
		} catch (IllegalStateException e) {
			return;
		}
	}

	/**
	 * Call service if need to resume the video to update state, then play or load the video
	 * @param reloadVideo true  if the video should reload from the beginning, false if you only want to should continue
	 */
    protected void resumeExercise(BaseExerciseInfo e, boolean reloadVideo)  {
    	if (e == null) {
			GanUtil.trackEventCategory("activity_errors", "resume_exercise_null");
		}
		try {
			// Three modes: offline records the exercise in the service, reloadVideo reloads from
			// the beginning, and otherwise the current video continues. With a null e only the
			// continue path does anything, and it waits for the player's initialization.
			if (mIsOffline) {
				if (e != null) {
					getFitnessService().startExercise(e.getId());
				}
			} else if (reloadVideo) {
				if (e != null) {
					safeLoad(e.getVideoId());
				}
			} else if (mPlayer != null) {
				safePlay();
			}
		} catch (IllegalStateException ex) {
			// no worries
		}
    }

	/**
	 * Pauses the workout in the service and the video player
	 */
	private void pauseWorkout() {
		if (FitnessFlowService.isFitnessFlowing()) {
			Log.debug(TAG, "Pause");
			try {getFitnessService().pauseWorkout();} catch(IllegalStateException e) {/*yes worries*/}

			if (!mIsOffline) {
				mPauseVideoWhenDoneLoading = true;
				if (mPlayer != null) {
					safePause();
				}
			}
		}
	}

	/** Get the ID of the current video we should be showing to user */
	protected int getIdOfCurVideo() {
		BaseExerciseInfo i = null;
		try {
			FitnessFlowService s = getFitnessService();
			// Returns EXERCISE_ID_ERROR when there is no service or no exercise at all.
			i = s.getLoadingExercise();
			if (i == null) {
				i = s.getCurExercise();
			}
		} catch (IllegalStateException e) {
			//no worries
		}
		return (i == null) ? BaseExerciseInfo.EXERCISE_ID_ERROR : i.getId();
	}

	/** Get the ID of the current exercise */
	protected int getCurExerciseId() {
		int i = BaseExerciseInfo.EXERCISE_ID_ERROR; // EXERCISE_ID_ERROR means not a real ID
		try {
			i = getFitnessService().getCurExerciseId();
		} catch (IllegalStateException e) {
			//no worries
		}
		return i;
	}

	/** Get the ID of the rest exercise */
	protected int getRestExerciseId() {
		int i = BaseExerciseInfo.EXERCISE_ID_ERROR; // EXERCISE_ID_ERROR means not a real ID
		try {
			i = getFitnessService().getRestExerciseId();
		} catch (IllegalStateException e) {
			//no worries
		}
		return i;
	}

	/** Get the uri of the youtube video for a provided exercise object */
	public String getVideoIdById(int exerciseId) {
		FitnessFlowExercise e = FitnessFlowService.getExerciseById(exerciseId);
		return (e == null) ? null : e.getVideoId();
	}

	/** Get the title of the video for a provided exercise object */
	public String getVideoTitleById(int exerciseId) {
		FitnessFlowExercise e = FitnessFlowService.getExerciseById(exerciseId);
		return (e == null) ? "" : e.getTitle();
	}
	
	/**
	 * Create the OnInitializedListener called when YouTubePlayer.initialize is invoked.
	 */
	private final OnInitializedListener mOnInitializedListener = new YouTubePlayer.OnInitializedListener() {

		@Override
		public void onInitializationFailure(YouTubePlayer.Provider provider,
				YouTubeInitializationResult error) {
			Log.error(TAG, "YouTube Player failed to initialize. Error: %s", error.toString());
			GanUtil.trackEventCategory("activity_errors", "player_init_error", error.name());
			FitnessFlowDialogUtil.showYouTubeErrorDialog(FitnessFlowBaseVideoActivity.this,
	                error, FitnessFlowDialogUtil.INITIALIZATION_ERROR_REQUEST_CODE, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							cancelWorkout();
							finish();
						}}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						cancelWorkout();
						finish();
					}
				});
		}

		@Override
		public void onInitializationSuccess(YouTubePlayer.Provider provider,
				YouTubePlayer player, boolean wasRestored) {
			Log.verbose(TAG, "onInitializationSuccess()");
			mPlayer = player;
			// the player does not manage audio focus itself
			mPlayer.setManageAudioFocus(false);

			//set additional flags and initialize app.
			mPlayer.setFullscreenControlFlags(0);
			// Fullscreen control flags of 0 and the chromeless style leave the user no player
			// controls, so playback changes only go through safePlay, safePause and safeLoad.
			mPlayer.setPlaybackEventListener(mPlaybackEventListener);
			mPlayer.setPlayerStateChangeListener(mPlayerStateChangeListener);
			mPlayer.setPlayerStyle(PlayerStyle.CHROMELESS);
			// The player was one of the preconditions for resuming, so check again now that it
			// exists.
			tryToResumeWorkout();
		}
	};

	/**
	 * Create the PlaybackEventListener called when pause, buffering and playing events occur
	 */
	private final PlaybackEventListener mPlaybackEventListener = new YouTubePlayer.PlaybackEventListener() {
		
		@Override
        public void onBuffering(boolean isBuffering) {
	        Log.verbose(TAG, "YouTubePlayerEvent: onBuffering().  Player %s buffering.", isBuffering ? "is" : "is not");
        }

		@Override
		public void onPaused() {
			Log.verbose(TAG, "YouTubePlayerEvent: onPaused().");
		}

		@Override
		public void onPlaying() {
			Log.verbose(TAG, "YouTubePlayerEvent: onPlaying().");
            // hide any cheerword animation
			mCheerwordView.setVisibility(View.GONE);
			mLoadingSpinner.setVisibility(View.GONE);
			// handle video play when we get it later
			if (mPauseVideoWhenDoneLoading) {
				// Set while the overlay or the discard dialog is showing, so a video that finishes
				// loading then does not run under it.
				safePause();
			} else {
				try {
					FitnessFlowService s = getFitnessService();
					if (!s.isExerciseActive()) {
						// In online mode this is where the service starts the exercise clock.
						// getIdOfCurVideo prefers the loading exercise, so the id matches the
						// video that just began playing.
						s.startExercise(getIdOfCurVideo());
						// without this, the long list would never update in the case where we pause and resume a video
						int curTime = s.getCurExerciseDuration();
						// Updates the clocks right away rather than waiting up to a second for the
						// next tick.
						updateTimerText(curTime, s.getCompletedExerciseDuration() + curTime, s.isResting());
					}
				} catch (IllegalStateException e) {
					//no worries
				}
			}
		}

		@Override
		public void onSeekTo(int newPositionMillis) { /* unused */ }

		@Override
		public void onStopped() {
			Log.verbose(TAG, "YouTubePlayerEvent: onStopped().");
		}
	};

	/**
	 * Create the PlayerStateChangeListener called when events occur on the YouTube player
	 */
	private final PlayerStateChangeListener mPlayerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
		
		@Override
		public void onAdStarted() {
			Log.error(TAG, "YouTubePlayer: onAdStarted()");	
		}
		
		@Override
		public void onError(ErrorReason reason) {
			Log.verbose(TAG, "YouTubePlayer: onError(): %s", reason.toString());
			// Any error here sets mIsOffline through showErrorText, so the startNewExercise or
			// resumeCurExercise call below takes its offline branch. That branch records the
			// exercise in the service instead of loading a video again, which keeps a failed video
			// from leaving the spinner up.
			showErrorText(reason == ErrorReason.NETWORK_ERROR ? getString(R.string.offline_notice) : getString(R.string.error_notice));
			// we don't want to sit on progress bar while video doesn't load
			try {
				BaseExerciseInfo e = getFitnessService().getLoadingExercise();
				if (e != null) {
					startNewExercise(e);
				} else {
					resumeCurExercise(true);
				}
			} catch (IllegalStateException e) {
				//no worries
			}
		}

		@Override
		public void onLoaded(String videoId) {
			Log.verbose(TAG, "YouTubePlayer: onLoaded(). Video %s loaded.", videoId);
		}

		@Override
		public void onLoading() {
			Log.verbose(TAG, "YouTubePlayer: onLoading().");
		}

		@Override
		public void onVideoEnded() {
			Log.verbose(TAG, "YouTubePlayer: onEnded().");
			// Loops the clip. How long an exercise lasts comes from the service timer, not from
			// the video length.
			safePlay();
		}

		@Override
		public void onVideoStarted() {
			Log.verbose(TAG, "YouTubePlayer: onVideoStarted().");
		}
	};

	/**
	 * Create the BroadcastReceiver listening for signals from the service.
	 */
	private final BroadcastReceiver mWorkoutBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.verbose(TAG, "Received action: %s. Thread: %s", action, Thread.currentThread().getName());
			
			if (action.equals(FitnessFlowIntentUtil.getStringForIntentKey(context, FitnessFlowIntents.BROADCAST_NEW_EXERCISE_LOADED))) {
				// A missing extra arrives as EXERCISE_ID_ERROR, the same "not a real ID" value used elsewhere.
				final int id = intent.getIntExtra(NEW_EXERCISE, BaseExerciseInfo.EXERCISE_ID_ERROR);
				handleExerciseLoaded(id);
			} else if (action.equals(FitnessFlowIntentUtil.getStringForIntentKey(context, FitnessFlowIntents.BROADCAST_ALL_EXERCISES_LOADED))) {
				// Null when the sender passed a null set, because no extra is added in that case.
				final ArrayList<Integer> ids = intent.getIntegerArrayListExtra(NEW_EXERCISES);
				handleAllExercisesLoaded(ids);
			} else if (action.equals(FitnessFlowIntentUtil.getStringForIntentKey(context, FitnessFlowIntents.BROADCAST_CONTENT_DOWNLOAD_COMPLETE))) {
				handleContentDownloadComplete();
			}
		}
	};

	/**
	 * TimerTask to setUp workout data and update clock in another thread
	 */
	private final class FitnessFlowTimerTask extends TimerTask {

		@Override
		public void run() {
			// while in background asynchronously check on player state and update progress bar if doing so
			// the timer will be redundant since we'll also have a local timer but the service avoids sync issues across threads
			boolean isExerciseActive = false;
			FitnessFlowService ss = null;
			try { ss = getFitnessService(); } catch (IllegalStateException e) {/*no worries*/}
			final int curTime        		= (ss != null) ? ss.getCurExerciseDuration() : 0;
			final int totalTime      		= (ss != null) ? ss.getCompletedExerciseDuration() + curTime : 0;
			final boolean isResting  		= (ss != null) ? ss.isResting() : false;
			final boolean isLoading  		= (ss != null) ? ss.isExerciseLoading() : false;
			// isExerciseActive holds ss.isExerciseActive(), so SETUP, SHORT_DESC and RANDOM wait until the
			// service counts the exercise as started.
			if (ss != null) isExerciseActive   		= ss.isExerciseActive();
			// update clock display in UI thread
			runOnUiThread(new Runnable() {
				public void run() {
					// tell long list current time in secs of exercise
					updateTimerText(isLoading ? 0 : curTime, totalTime, isResting);
					// redraw the cheerword if player is loading and it hasn't been shown in a while
					updateOfflineCheerword();
				}
			});
			// Runs on the Timer thread about once a second. When checkForNewExercise(totalTime)
			// returns true, the tick plays no sounds, so a switch to a new exercise is never
			// overlapped by cues from the old one.
			if(!checkForNewExercise(totalTime)) {
				checkForElapsedTimeSound(curTime);
				if(!isResting) {
					// Sound order for one exercise is TITLE first, then SETUP, then SHORT_DESC,
					// then occasional RANDOM cues. Each flag is set only when the service reports
					// the sound was played, so an unplayed sound is tried again on the next tick.
					if(!mTitleSoundPlayed) { // replay title sound is mutually exclusive with replaying all others, only plays if we havent replayed even short desc yet and just rewound/paused
						if (!mPauseVideoWhenDoneLoading) {
							// start playing title sound after set interval
							playSound(SoundType.TITLE); 
						}
					} else if(isExerciseActive) {
						if(!mSetupSoundPlayed) {
							playSound(SoundType.SETUP); 		
						} else if(!mShortDescSoundPlayed) {
							playSound(SoundType.SHORT_DESC); 	
						} else if((mSecsSinceLastSound > SECS_BETWEEN_SOUNDS) && (FitnessFlowService.getRandomInt(8) < 2)) { // play a random audio cue after delay, then not as often later on
							// Reached only after mSecsSinceLastSound exceeds SECS_BETWEEN_SOUNDS
							// (18), so at least 19 quiet ticks, and only when getRandomInt(8)
							// returns below 2. Ticks that play nothing add 1 to the counter, and
							// any playSound call sets it back to 0.
							playSound(SoundType.RANDOM); 		
						} else {
							mSecsSinceLastSound++;
						}
					}
				}
			}
		}
	}

	/**
	 * Check if we should play an audio notice indicating the time that has elapsed
	 */
	private void checkForElapsedTimeSound(int curTime) {
		Integer elapsedTimeId = ResourceUtil.getTimeElapsedSoundId(curTime);
		if (elapsedTimeId != null) {
			// A time-elapsed cue within 2 s of another sound is skipped. The service is told to
			// move on to the next elapsed-time sound instead, so the skipped one is not queued.
			if (mSecsSinceLastSound > 2) {
				playSound(SoundType.TIME_ELAPSED);
			} else {
				try{getFitnessService().loadNextTimeElapsedSound(curTime); } catch(IllegalStateException e) {/*yes worries*/}
			}
		}
	}

	private void playSound(SoundType t) {
		int id = BaseExerciseInfo.EXERCISE_ID_ERROR;
		try {
			FitnessFlowService s = getFitnessService();
			BaseExerciseInfo e = s.getLoadingExercise();
			// The exercise still loading wins over the current one, so cues match the video about
			// to appear rather than the one leaving.
			id = (e == null) ? s.getCurExerciseId() : e.getId();

			switch(t) {
				case TITLE:
					if (getFitnessService().playSound(id, SoundType.TITLE) != 0) {
						mTitleSoundPlayed = true;
					}
					break;
				case SETUP:
					if (getFitnessService().playSound(id, SoundType.SETUP) != 0) {
						mSetupSoundPlayed = true;
					}
					break;
				case SHORT_DESC:
					if (getFitnessService().playSound(id, SoundType.SHORT_DESC) != 0) {
						mShortDescSoundPlayed = true;
					}
					break;
				case RANDOM:
					getFitnessService().playRandomSound();
					break;
				case TIME_ELAPSED:
					getFitnessService().playTimeElapsedSound();
					break;
				default:
					break;
			}
		} catch(IllegalStateException e) {/*no worries*/}
		// Reset even when the service threw or nothing played, so a failed attempt still delays
		// the next random or time-elapsed cue.
		mSecsSinceLastSound = 0;
	}

	protected void replaySoundsForExercise(int exerciseId) {
		// EXERCISE_ID_ERROR is never a real exercise id, so nothing is replayed for it.
		if (exerciseId != BaseExerciseInfo.EXERCISE_ID_ERROR) {
			// force all sounds for the new vid to be replayed so that only the audio the user is listening to and no lingering audio from prev exercise
			mSecsSinceLastSound = 0;
			mTitleSoundPlayed = false;
			mSetupSoundPlayed = false;
			mShortDescSoundPlayed = false;
			mPauseVideoWhenDoneLoading = false;
			// first we have to play the intro audio notice
			playSound(SoundType.TITLE);
		}
	}
	
	protected void pauseSounds() {
		try {
			getFitnessService().pauseSounds();
		} catch(IllegalStateException e) {/*yes worries*/}
	}

	protected void resumeSounds() {
		try {
			getFitnessService().resumeSounds();
		} catch(IllegalStateException e) {/*yes worries*/}
	}

	protected void stopSounds() {
		try {
			getFitnessService().stopSounds();
			// ensure that if the user has no pending sounds they show up again upon resume
			if(mSetupSoundPlayed && (!mShortDescSoundPlayed)) {
				// Setup played but short description not yet: clear the setup flag so setup is
				// heard again after resume, instead of jumping straight to the short description.
				mSetupSoundPlayed = false;
			}
		} catch(IllegalStateException e) {/*yes worries*/}
	}
	
	private void createTimerSwitcher() {
		mTimerSwitcher = (ViewSwitcher) findViewById(R.id.fitnessTimerSwitcher);
		LinearLayout exerciseTimerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.timer_view, null);
		mExerciseTimeText = (TextView) exerciseTimerView.findViewById(R.id.timerText);
		mExerciseTimeCaption = (TextView) exerciseTimerView.findViewById(R.id.timerCaption);
		mExerciseTimeCaption.setText(R.string.exercise_time_caption);
		mTimerSwitcher.addView(exerciseTimerView, 0);

		// calculate padding between two adjacent timer views + fontsize of text to know how far away next timer is
		float yOffset = getResources().getDimension(R.dimen.giant_text);
		// Slide distance is one line of giant text plus four paddings. For example, 100 px text
		// and 8 px padding give 100 + 4 × 8 = 132 px.
		yOffset += getResources().getDimension(R.dimen.content_padding) * 4;
		Log.debug(TAG, "createTimerSwitcher(). Offset is %f", yOffset);
		LinearLayout totalTimerView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.timer_view, null);
		mTotalTimeText = (TextView) totalTimerView.findViewById(R.id.timerText);
		TextView textView = (TextView) totalTimerView.findViewById(R.id.timerCaption);
		textView.setText(R.string.total_time_caption);
		// in animation and out animations for total workout time view
		TranslateAnimation inAnim = new TranslateAnimation(0,0,yOffset,0);
		mTimerSwitcher.addView(totalTimerView, 1);
		// The new view slides in from below and the old one slides out upward, each over 1000 ms.
		inAnim.setDuration(1000);
		TranslateAnimation outAnim = new TranslateAnimation(0, 0, 0, -yOffset);
		outAnim.setDuration(1000);
		mTimerSwitcher.setInAnimation(inAnim);
		mTimerSwitcher.setOutAnimation(outAnim);
		mTimerSwitcher.setAnimateFirstView(false);
		// Child 0 is the exercise timer and child 1 is the total-time timer, in the order they
		// were added above.
		mTimerSwitcher.setDisplayedChild(0); // show exercise timer by default
	}

	private void updateTimerText(int curTime, int totalTime, boolean isResting) {
		// tell long list current time in secs of exercise
		String exerciseTime = StringUtil.timeDisplayFromSeconds(curTime);
		String workoutTime = StringUtil.timeDisplayFromSeconds(totalTime);
		mExerciseTimeCaption.setText(getString(isResting ? R.string.rest_time_caption : R.string.exercise_time_caption));
		mExerciseTimeText.setText(exerciseTime);
		mTotalTimeText.setText(workoutTime);
		// periodically switcher to total time
		if (curTime != totalTime) {
			// Counts ticks where curTime and totalTime differ. The counter goes from 0 to 6 over
			// six calls and the seventh call flips the switcher, so the view alternates about
			// every 7 s. With curTime of 5 or less the counter stays at 6, and the view flips as
			// soon as curTime passes 5.
			if(mSecsSinceLastAnim <= 5) {
				mSecsSinceLastAnim++;
			} else if(curTime > 5) { // dont animate unless 5+ secs
				mTimerSwitcher.showNext();
				mSecsSinceLastAnim = 0;
			}
		}
	}

	private void resetTimerView() {
		// view should start in the show exercise timer view
		mSecsSinceLastAnim = 0;
		mExerciseTimeText.setText(StringUtil.timeDisplayFromSeconds(0));
		// Goes back to the exercise timer and restarts the flip count, so the total time is not
		// shown during the first seconds of a new exercise.
		mTimerSwitcher.setDisplayedChild(0);
	}


	/**
	 * If video is showing a offline notice, update the cheerword
	 */
	private void updateOfflineCheerword() {
		// if player is running offline and no internet, update cheerword
		if(mIsOffline && FitnessFlowService.isFitnessFlowing()) {
			// With a count of 0 after each cheerword, the tick that sees 26 > 25 shows the next
			// one, so offline cheerwords change about every 27 s.
			if(mSecsSinceLastCheerword > CHEERWORD_DISPLAY_SECS) {
				// if we havent swapped cheerwords yet and we're in offline mode continue cycling cheerword
				showRandomCheerword(false);
			} else {
				mSecsSinceLastCheerword++;
			}
		}
	}

	// allow subclasses to override this with implementation for their specific video showing
	protected void showInstructionOverlay() { }

	private void showErrorText(String error) {
		// lazily create the animation - no point in creating it if user never losses connection
		if(mErrorTextInAnim == null) {
			createErrorTextInAnim();
		}
		// Every error text, not just the offline notice, switches the activity to offline handling
		// until hideErrorText runs.
		mIsOffline = true;
		mErrorText.setText(error);
		// if we've not already flipped to a cheerword show one
		if (mCheerwordView.getVisibility() != View.VISIBLE) {
			showRandomCheerword(false);
		}
		mErrorText.startAnimation(mErrorTextInAnim);
	}

	private void hideErrorText() {
		// lazily create the animation - it should have been created on first showErrorText call already
		if (mErrorTextOutAnim == null) {
			createErrorTextOutAnim();
		}
		mIsOffline = false;
		mErrorText.startAnimation(mErrorTextOutAnim);
	}

	private void createErrorTextInAnim() {
		// create animation for bringing msg raising from the bottom
		mErrorTextInAnim = new TranslateAnimation(0, 0, mErrorText.getHeight(), 0);
		mErrorTextInAnim.setDuration(500);
		// show the view at the start of in animation, show the border at the end
		mErrorTextInAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationEnd(Animation a) {
				// the list should resize to always fill up entire area above the notice when it becomes visible
				mErrorTextBorder.setVisibility(View.VISIBLE);
				// Once the notice is fully in, the list ends above it. The out animation gives the
				// list the space back as soon as it starts.
				mExerciseListParams.addRule(RelativeLayout.ABOVE, R.id.errorText);
				mExerciseListView.setLayoutParams(mExerciseListParams);
			}
			@Override public void onAnimationRepeat(Animation a) {/*unused*/}
			@Override public void onAnimationStart(Animation a)  {
				mErrorText.setVisibility(View.VISIBLE);
			}
		});
	}

	private void createErrorTextOutAnim() {
		// create animation for bringing msg down beyond bottom
		mErrorTextOutAnim = new TranslateAnimation(0, 0, 0, mErrorText.getHeight());
		mErrorTextOutAnim.setDuration(500);
		// hide the border at the start of out animation, hide the view at the end
		mErrorTextOutAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationEnd(Animation a) {
				mErrorText.setVisibility(View.INVISIBLE);
			}
			@Override public void onAnimationRepeat(Animation a) {/*unused*/}
			@Override public void onAnimationStart(Animation a)  {
				mErrorTextBorder.setVisibility(View.INVISIBLE);
				// make list bigger when error message demised, it can fill whole rest of screen here
				mExerciseListParams.addRule(RelativeLayout.ABOVE, R.id.bottomLayout);
				mExerciseListView.setLayoutParams(mExerciseListParams);
			}
		});
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	showDiscardDialog();
        	// Back is always consumed and never closes the activity directly. The video pauses
        	// once it loads while the discard dialog waits for a choice.
        	mPauseVideoWhenDoneLoading = true;
        	stopSounds();
        	pauseWorkout();
        	consumed = true;
        } else {
        	consumed = super.onKeyDown(keyCode, event);
        }
    	return consumed;
    }
	
	protected void showErrorDialog() {
		GanUtil.trackEventCategory("activity_errors", "load_exercises_error");
		// Not cancelable, so the only way out is the button, which cancels the workout.
		AlertDialog dialog = DialogUtil.createAlertDialog(
				this,
				R.string.error_loading_exercises_dialog_title,
				R.string.error_loading_exercises_dialog_message,
				mErrorClickListener,
				false);
		dialog.show();
	}
	
	private void showYouTubeErrorDialog() {
		GanUtil.trackEventCategory("activity_errors", "you_tube_crash");
		AlertDialog dialog = DialogUtil.createAlertDialog(
				this,
				R.string.you_tube_error_dialog_title,
				R.string.you_tube_error_dialog_message,
				mErrorClickListener,
				false);
		dialog.show();
	}
	
	private final DialogInterface.OnClickListener mErrorClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			cancelWorkout();
		}
	};
	
	// allow user to press back button to end workout
	private final DialogInterface.OnClickListener mCancelWorkoutClickListener = new DialogInterface.OnClickListener() {
		@Override
        public void onClick(DialogInterface dialog, int id) {
			int curSessionDuration = -1;
			// -1 is tracked when the service is unavailable.
			try { curSessionDuration = getFitnessService().getSessionDuration(); } catch(IllegalStateException e) {/*yes worries*/}
        	GanUtil.trackEventCategory("fitness_flow", "discard_session", String.valueOf(curSessionDuration));
        	cancelWorkout();
        }
	};
		
	private void showDiscardDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle(R.string.discard_workout_session)
		.setCancelable(false)
		.setIcon(android.R.drawable.ic_dialog_alert)
		.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// dont resume timer if we're showing instruction overlay
				if (!mShowInstructionOverlay) {
					// Choosing not to discard continues the current video without reloading it,
					// unless the instruction overlay is still up.
					resumeSounds();
					resumeCurExercise(false);
					mPauseVideoWhenDoneLoading = false;
				}
			}
		}).setPositiveButton(R.string.discard, mCancelWorkoutClickListener);
		builder.create().show();	
	}
	
	/* ******************** BEGIN CLICK LISTENERS ******************** */
	private final View.OnClickListener mStopClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPlayer != null) {
				// Disabled before finishing so a second tap cannot run finishWorkout again. Taps
				// are ignored until the player exists.
				mStopButton.setClickable(false);
				FitnessFlowService s = null; 
				try {s = getFitnessService();} catch(IllegalStateException e) {/*no worries*/}
				if (s != null) {
					int curTime = s.getCurExerciseDuration();
					int totalTime = s.getCompletedExerciseDuration() + curTime;
					updateTimerText(curTime, totalTime, s.isResting());
				}
				safePause();
				finishWorkout();
			}				
		}
	};
}
