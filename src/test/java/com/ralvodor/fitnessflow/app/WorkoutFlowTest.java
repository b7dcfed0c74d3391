/*
 * Drives the workout screens end to end. Each test boots AppHost, opens the launcher with the
 * overlay preference set, and waits for the service's download-complete broadcast. It then clicks
 * a launcher button, or starts a replay, and opens the started workout activity with window focus.
 * Service state is read through its public getters, and its sound pool and loaded-sound map
 * through reflection, to check which cues were played or reused. Waits use AppHost.waitFor with
 * real timeouts, so checks based on seconds allow slack such as at least 2. After each test the
 * workout screen is paused, stopped and destroyed, any running workout is cancelled, and the
 * service is destroyed, in that order.
 */
package com.ralvodor.fitnessflow.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.data.BaseExerciseInfo;
import com.ralvodor.fitnessflow.data.ExerciseInfo;
import com.ralvodor.fitnessflow.data.FitnessFlowExercise;
import com.ralvodor.fitnessflow.data.FitnessHistory;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.fitnessflow.tasks.RemindersReceiver;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.fitnessflow.utils.FitnessFlowIntentUtil;
import com.ralvodor.fitnessflow.utils.FitnessFlowIntentUtil.FitnessFlowIntents;
import com.ralvodor.fitnessflow.utils.RemindersUtil;
import com.ralvodor.lib.utils.RalvodorDataUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/**
 * The workout screens, started from the launcher as the app joins them, with the
 * YouTube stand-in reporting its player events and the activity's clock ticking each second on
 * its own thread (so the waits here are real ones).
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutFlowTest {

	private Application mApp;
	private FitnessFlowService mService;
	private FitnessSelectionActivity mLauncher;
	/**
	 * Held so that end and chooseFilter can move the open workout screen through its lifecycle. It
	 * stays null when a test never opened one.
	 */
	private ActivityController<? extends FitnessFlowBaseVideoActivity> mFlow;

	@Before
	public void boot() {
		mApp = RuntimeEnvironment.getApplication();
		mService = AppHost.boot();
	}

	@After
	public void end() {
		if (mFlow != null) {
			// The screen is torn down before the workout is cancelled and the service is
			// destroyed.
			mFlow.pause().stop().destroy();
		}
		if (FitnessFlowService.isFitnessFlowing()) {
			mService.cancelFitnessFlow();
		}
		AppHost.service.destroy();
	}

	/** Opens the launcher and waits for the background download it starts. */
	private void openLauncher(boolean overlaySeen) throws Exception {
		// Set before the launcher is built. With false, the overlay test expects the first-run
		// overlay to show.
		RalvodorDataUtil.setBooleanSharedPreference(mApp, "exercise_overlay_shown", overlaySeen);
		mLauncher = Robolectric.buildActivity(FitnessSelectionActivity.class).setup().get();
		AppHost.deliverServiceStarts();
		String complete = FitnessFlowIntentUtil.getStringForIntentKey(mApp,
				FitnessFlowIntents.BROADCAST_CONTENT_DOWNLOAD_COMPLETE);
		assertTrue("background download", AppHost.waitFor(() -> shadowOf(mApp).getBroadcastIntents()
				.stream().anyMatch(i -> complete.equals(i.getAction())), 20000));
	}

	/** Opens the workout screen the launcher started, giving its window focus as the system does. */
	private <T extends FitnessFlowBaseVideoActivity> T openWorkoutScreen(boolean waitForPlay) throws Exception {
		ActivityController<T> flow = AppHost.openStartedController(mLauncher);
		mFlow = flow;
		flow.windowFocusChanged(true);
		if (waitForPlay) {
			// Allows up to 3 s for the player's events to make an exercise active.
			assertTrue("an exercise plays", AppHost.waitFor(() -> mService.isExerciseActive(), 3000));
		}
		return flow.get();
	}

	/** Launcher → Start workout → FitnessFlowActivity, with its first exercise playing. */
	private FitnessFlowActivity startWorkout() throws Exception {
		openLauncher(true);
		mLauncher.findViewById(R.id.selection_workout_button).performClick();
		return openWorkoutScreen(true);
	}

	private ShadowSoundPool sounds() throws Exception {
		Field f = FitnessFlowService.class.getDeclaredField("mSoundPool");
		f.setAccessible(true);
		return shadowOf((SoundPool) f.get(mService));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The id of the exercise whose video is loading or playing. */
	private int playingId() {
		BaseExerciseInfo e = mService.getLoadingExercise();
		// While a new exercise's video loads, the service reports it as the loading exercise;
		// otherwise the current id is the one playing.
		return (e != null) ? e.getId() : mService.getCurExerciseId();
	}

	private boolean waitForPlaying(int exerciseId) throws InterruptedException {
		// Both conditions are needed, because active alone could still mean the previous exercise.
		return AppHost.waitFor(() -> mService.isExerciseActive() && mService.getCurExerciseId() == exerciseId, 3000);
	}

	@Test
	public void freeWorkoutPlaysAnExerciseWithClockCuesAndNotification() throws Exception {
		FitnessFlowActivity flow = startWorkout();
		BaseExerciseInfo cur = mService.getCurExercise();
		assertEquals(cur.getTitle(), text(flow, R.id.fitnessFlowTitleBar));
		assertNotNull("ongoing notification", shadowOf(mService).getLastForegroundNotification());
		ListView list = flow.findViewById(R.id.fitnessListView);
		// The list has one footer row beyond the loaded exercises, hence the minus one.
		assertEquals(FitnessFlowService.getLoadedExercises().size(), list.getAdapter().getCount() - 1 /* footer */);

		// This is real wall time: up to 4 s for the timer text to read 0:02 as the clock thread
		// ticks.
		assertTrue("the clock runs", AppHost.waitFor(() -> "0:02".equals(text(flow, R.id.timerText)), 4000));
		// The check is at least 2, not exactly 2, because more time may pass before this line
		// runs.
		assertTrue(mService.getCurExerciseDuration() >= 2);
		FitnessFlowExercise exercise = FitnessFlowService.getExerciseById(cur.getId());
		// Cues are matched by the file path that each exercise's sound object returns, not by a
		// raw resource id.
		assertTrue("title cue", sounds().wasPathPlayed(exercise.getTitleSound().getFilePath()));
		assertTrue("setup cue", sounds().wasPathPlayed(exercise.getSetupSound().getFilePath()));
	}

	@Test
	public void restThenResumeReturnsToTheExercise() throws Exception {
		FitnessFlowActivity flow = startWorkout();
		int exerciseId = mService.getCurExerciseId();
		View rest = flow.findViewById(R.id.restButton);

		rest.performClick();
		assertTrue(mService.isResting());
		assertEquals(mService.getRestExercise().getTitle(), text(flow, R.id.fitnessFlowTitleBar));
		// The drawable's source resource tells the two states apart: after Rest the button shows
		// resume_button, and after Resume it shows rest_button again.
		assertEquals(R.drawable.resume_button, shadowOf(((android.widget.ImageView) rest).getDrawable()).getCreatedFromResId());
		assertTrue("rest time", AppHost.waitFor(() -> mApp.getString(R.string.rest_time_caption)
				.equals(text(flow, R.id.timerCaption)), 2000));

		rest.performClick();
		assertTrue("resumes the exercise", waitForPlaying(exerciseId));
		assertFalse(mService.isResting());
		assertEquals(R.drawable.rest_button, shadowOf(((android.widget.ImageView) rest).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void newPicksAnotherExerciseAndTheListPlaysTheTappedOne() throws Exception {
		FitnessFlowActivity flow = startWorkout();
		int first = mService.getCurExerciseId();

		flow.findViewById(R.id.newExerciseButton).performClick();
		int second = playingId();
		assertNotEquals(first, second);
		assertTrue(waitForPlaying(second));
		assertEquals(FitnessFlowService.getExerciseById(second).getTitle(), text(flow, R.id.fitnessFlowTitleBar));

		ListView list = flow.findViewById(R.id.fitnessListView);
		int pos = 0;
		// Steps past leading rows that hold the playing exercise, so the tap goes to a different
		// one.
		while (((BaseExerciseInfo) list.getItemAtPosition(pos)).getId() == second) {
			pos++;
		}
		BaseExerciseInfo tapped = (BaseExerciseInfo) list.getItemAtPosition(pos);
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
		assertTrue(waitForPlaying(tapped.getId()));
		assertEquals(tapped.getTitle(), text(flow, R.id.fitnessFlowTitleBar));
	}

	/** Tapping the playing exercise while another loads resumes it: its cues and history stay. */
	@Test
	@SuppressWarnings("unchecked")
	public void thePlayingExerciseTappedWhileAnotherLoadsKeepsItsTimeCue() throws Exception {
		FitnessFlowActivity flow = startWorkout();
		int first = mService.getCurExerciseId();
		assertTrue("time counted", AppHost.waitFor(() -> mService.getCurExerciseDuration() >= 1, 3000));
		Field f = FitnessFlowService.class.getDeclaredField("mSoundPoolHash");
		f.setAccessible(true);
		// The service's map from sound key to loaded sound id. The lookup below keys a raw
		// resource by its id written as a string.
		Map<String, Integer> loaded = (Map<String, Integer>) f.get(mService);
		String thirtySecs = String.valueOf(R.raw.time_30_seconds_elapsed);
		Integer cue = loaded.get(thirtySecs);
		// The 30 s cue is expected to be loaded once the first exercise has counted a second.
		assertNotNull(cue);

		flow.findViewById(R.id.newExerciseButton).performClick();
		assertNotEquals(first, playingId());
		ListView list = flow.findViewById(R.id.fitnessListView);
		int pos = 0;
		// Finds the row of the first exercise, which is still the current one while the new one
		// loads.
		while (((BaseExerciseInfo) list.getItemAtPosition(pos)).getId() != first) {
			pos++;
		}
		list.performItemClick(list.getChildAt(pos), pos, list.getItemIdAtPosition(pos));
		assertTrue(waitForPlaying(first));
		// The same sound id means the cue was not unloaded and loaded again when the exercise
		// resumed.
		assertEquals("the 30 s cue is not loaded again", cue, loaded.get(thirtySecs));
	}

	@Test
	public void noReminderIsPostedDuringAWorkout() throws Exception {
		startWorkout();
		// A Monday reminder is sent in the middle of the workout. After the idle, no notification
		// with the reminders id may exist.
		mApp.sendBroadcast(RemindersReceiver.getShowReminderIntent(mApp, Calendar.MONDAY));
		AppHost.idle();
		NotificationManager nm = (NotificationManager) mApp.getSystemService(NotificationManager.class);
		assertNull(shadowOf(nm).getNotification(RemindersUtil.notif_id));
	}

	@Test
	public void filterScreenReturnsScopesAndTheListFollowsThem() throws Exception {
		FitnessFlowActivity flow = startWorkout();

		// body weight, cardio
		chooseFilter(flow, R.id.filter_button_body, R.id.filter_button_cardio);
		// Collects the ids of the loaded exercises. Body weight with cardio is expected to leave
		// exactly 104 and 201.
		Set<Integer> loaded = new HashSet<Integer>();
		for (BaseExerciseInfo e : FitnessFlowService.getLoadedExercises()) {
			loaded.add(e.getId());
		}
		assertEquals(new HashSet<Integer>(Arrays.asList(104, 201)), loaded);
		ListView list = flow.findViewById(R.id.fitnessListView);
		assertEquals(2, list.getAdapter().getCount() - 1 /* footer */);
		// The playing or loading exercise must be one of the filtered ones.
		assertTrue(loaded.contains(playingId()));
		assertTrue(flow.findViewById(R.id.filter_button_cardio).isSelected());
		assertFalse(flow.findViewById(R.id.filter_button_upper_body).isSelected());

		// weights, lower body: no such exercise
		chooseFilter(flow, R.id.filter_button_weights, R.id.filter_button_cardio, R.id.filter_button_lower_body);
		assertEquals(mApp.getString(R.string.filter_error_no_exercises), ShadowToast.getTextOfLatestToast());
		assertEquals(2, FitnessFlowService.getLoadedExercises().size());
	}

	/** Opens the filter screen from the workout, taps the given buttons and OK, and returns. */
	private void chooseFilter(FitnessFlowActivity flow, int... buttons) throws Exception {
		flow.findViewById(R.id.exercise_filter_buttons).performClick();
		// The filter screen is started for a result. Its request intent is reused both to build
		// FilterActivity and to deliver the result back.
		IntentForResult request = shadowOf(flow).getNextStartedActivityForResult();
		assertEquals(FilterActivity.class.getName(), request.intent.getComponent().getClassName());
		// The workout screen is paused and stopped while the filter is in front. It is then
		// restarted, given the result and resumed, so the result arrives before onResume.
		mFlow.pause().stop();
		ActivityController<FilterActivity> filterCtl = Robolectric.buildActivity(FilterActivity.class, request.intent).setup();
		FilterActivity filter = filterCtl.get();
		for (int id : buttons) {
			filter.findViewById(id).performClick();
		}
		filter.findViewById(R.id.filter_close_button).performClick();
		assertTrue(filter.isFinishing());
		mFlow.restart();
		shadowOf(flow).receiveResult(request.intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		mFlow.resume();
		// The filter screen is destroyed only after its result is delivered. The looper then runs
		// the work that the result posted.
		filterCtl.pause().stop().destroy();
		AppHost.idle();
	}

	@Test
	public void overlayShowsOnFirstRunOnlyAndATapStoresIt() throws Exception {
		openLauncher(false);
		mLauncher.findViewById(R.id.selection_workout_button).performClick();
		FitnessFlowActivity flow = openWorkoutScreen(false);
		View overlay = flow.findViewById(R.id.flow_overlay);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		// A real 300 ms pause plus an idle give playback a chance to start; the overlay is
		// expected to keep it paused.
		Thread.sleep(300);
		AppHost.idle();
		assertFalse("held paused under the overlay", mService.isExerciseActive());

		overlay.performClick();
		// After the tap, the overlay view is gone from the hierarchy, not just hidden, and the
		// preference is stored as true.
		assertNull(flow.findViewById(R.id.flow_overlay));
		assertTrue(RalvodorDataUtil.getBooleanSharedPreference(mApp, "exercise_overlay_shown", false));
		assertTrue("plays once dismissed", AppHost.waitFor(() -> mService.isExerciseActive(), 3000));

		// the next workout shows no overlay
		assertFalse(flow.shouldShowInstructionOverlay());
	}

	@Test
	public void backAsksToDiscardTheWorkout() throws Exception {
		FitnessFlowActivity flow = startWorkout();
		// BACK before the player's asynchronous init answers, then "no thanks"
		flow.mPlayer = null;
		flow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		// The negative button keeps the screen open.
		assertFalse(flow.isFinishing());

		flow.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(mApp.getString(R.string.discard_workout_session), shadowOf(dialog).getTitle().toString());
		// While the discard dialog is showing, no exercise is active.
		assertFalse(mService.isExerciseActive());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(flow.isFinishing());
		// Discarding leaves the service initialized but saves nothing, so the history size is 0.
		assertTrue(FitnessFlowService.isInitialized());
		assertEquals(0, CacheUtil.getFitnessHistory().getHistorySize());
	}

	@Test
	public void stopSavesToHistoryThenOpensTheUpsell() throws Exception {
		FitnessFlowActivity flow = startWorkout();
		int exerciseId = mService.getCurExerciseId();
		// an exercise counts from 5 s on
		assertTrue(AppHost.waitFor(() -> mService.getCurExerciseDuration() >= 5, 7000));

		// Stop is pressed after at least 5 counted seconds, so the exercise is kept in history.
		flow.findViewById(R.id.stopButton).performClick();
		assertTrue(FitnessFlowService.isFinished());
		assertTrue("end sound", sounds().wasResourcePlayed(R.raw.personal_best));
		FitnessHistory history = CacheUtil.getFitnessHistory();
		assertEquals(1, history.getHistorySize());
		FitnessSession saved = history.getSession(0);
		assertEquals(exerciseId, saved.getExercise(0).getId());
		assertTrue(saved.getSessionDuration() >= 5);
		assertTrue(flow.isFinishing());
		Intent upsell = shadowOf(flow).getNextStartedActivity();
		assertEquals(UpsellActivity.class.getName(), upsell.getComponent().getClassName());
		// The Upsell receives the saved session's JSON. Comparing the re-serialised JSON checks
		// the two sessions field by field.
		assertEquals(saved.getJSONString(), new FitnessSession(upsell
				.getStringExtra(FitnessSession.EXTRA_FITNESS_SESSION)).getJSONString());
	}

	@Test
	public void replayFollowsTheRecordedTimesAndEnds() throws Exception {
		openLauncher(true);
		List<ExerciseInfo> recorded = new ArrayList<ExerciseInfo>();
		// Two recorded exercises of 2 s each, so the replay should switch to 104 at about 2 s and
		// finish at about 4 s.
		for (int[] idSecs : new int[][] { { 102, 2 }, { 104, 2 } }) {
			ExerciseInfo e = new ExerciseInfo(FitnessFlowService.getExerciseById(idSecs[0]).getInfo());
			e.setDurationSecs(idSecs[1]);
			recorded.add(e);
		}
		String json = FitnessSession.createPostWorkoutSession(recorded, null, null).getJSONString();
		// as History's "do again" starts it
		mLauncher.startService(FitnessFlowService.getStartFitnessFlowIntent(mLauncher, json));
		mLauncher.startActivity(FitnessFlowReplayActivity.getStartIntent(mLauncher));
		FitnessFlowReplayActivity replay = openWorkoutScreen(true);
		assertEquals(102, mService.getCurExerciseId());
		assertEquals(View.GONE, replay.findViewById(R.id.newExerciseButton).getVisibility());

		// Each wait allows 4 s of real time around the 2 s marks.
		assertTrue("second exercise at 2 s", AppHost.waitFor(() -> mService.getCurExerciseId() == 104, 4000));
		assertTrue("ends at 4 s", AppHost.waitFor(FitnessFlowService::isFinished, 4000));
		FitnessSession saved = CacheUtil.getFitnessHistory().getSession(0);
		assertEquals(2, saved.getNumExercises());
		// The saved duration is exactly 4, the sum of the recorded seconds, not the clock time.
		assertEquals(4, saved.getSessionDuration());
		assertEquals(UpsellActivity.class.getName(),
				shadowOf(replay).getNextStartedActivity().getComponent().getClassName());
	}
}
