/*
 * Walks through the end of a lite workout. A session is saved to an emptied history, as Stop would
 * do, and UpsellActivity gets its JSON. The Upsell refuses BACK and keeps its close button
 * disabled until 8000 ms of looper time have passed, then starts FitnessSummaryActivity with the
 * same JSON. Time moves only through idleFor on the main looper, so the 7900 ms and 200 ms steps
 * are exact. The Summary tests check its total time, list and note saving, the Facebook feed and
 * Twitter chooser, and the empty-session screen. The service is destroyed after each test.
 */
package com.ralvodor.fitnessflow.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.data.FitnessHistory;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.fitnessflow.menu.ScreensTest;
import com.ralvodor.fitnessflow.share.FacebookHandler;
import com.ralvodor.fitnessflow.utils.CacheUtil;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * After a lite workout's Stop the Upsell shows, its close waits 8 s and opens the Summary,
 * which shows the session, saves its note and shares it. The Upsell's wait reads the clock, so its
 * class runs on Robolectric's clock (instrumentedPackages) as its Handler does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.ralvodor.fitnessflow.app.UpsellActivity")
public class SummaryUpsellTest {

	private Application mApp;
	private String mSessionJson;

	@Before
	public void saveWorkout() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		AppHost.boot();
		// what a lite workout's Stop does: the session is saved, then the Upsell gets its JSON
		FitnessSession session = ScreensTest.workoutSession(null);
		// History is reset to empty first, so the new session sits at index 0, where the note
		// check reads it.
		CacheUtil.saveFitnessHistory(FitnessHistory.getEmptyHistory());
		CacheUtil.saveNewSessionToHistory(session);
		mSessionJson = session.getJSONString();
	}

	@After
	public void stopService() {
		AppHost.service.destroy();
	}

	private static void pressBack(android.app.Activity a) {
		// Calls onKeyDown directly with a BACK down event, so the activity's own key handling
		// decides whether it finishes.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static void passTime(long millis) {
		// idleFor advances Robolectric's clock by the given time and runs the tasks due within it;
		// no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void upsellRefusesToCloseFor8SecondsThenOpensTheSummaryThatSavesTheNote() throws Exception {
		assertFalse(FitnessFlowApplication.isProApp());
		UpsellActivity upsell = Robolectric.buildActivity(UpsellActivity.class,
				UpsellActivity.getStartIntent(mApp, mSessionJson)).setup().get();
		assertEquals(4, upsell.getListView().getAdapter().getCount());

		upsell.findViewById(R.id.upsell_btn).performClick();
		Intent store = shadowOf(upsell).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link opens before the wait is over; the wait governs only closing.
		assertEquals(FitnessFlowApplication.getMarketplaceUrl(true), store.getDataString());

		passTime(7900);
		// At 7900 ms, 100 ms short of 8000, the close button is still disabled, and BACK neither
		// finishes the activity nor starts anything.
		assertFalse(upsell.findViewById(R.id.close_button).isEnabled());
		pressBack(upsell);
		assertFalse(upsell.isFinishing());
		assertNull(shadowOf(upsell).getNextStartedActivity());

		passTime(200);
		assertTrue(upsell.findViewById(R.id.close_button).isEnabled());
		// After 8100 ms in total, the bar shows 8000, its expected full progress.
		assertEquals(8000, ((ProgressBar) upsell.findViewById(R.id.progress_bar)).getProgress());
		upsell.findViewById(R.id.close_button).performClick();
		assertTrue(upsell.isFinishing());
		ActivityController<FitnessSummaryActivity> controller = AppHost.openStartedController(upsell);
		FitnessSummaryActivity summary = controller.get();
		assertEquals(mSessionJson, summary.getIntent().getStringExtra(FitnessSession.EXTRA_FITNESS_SESSION));

		// 1:15 is the total expected for the session built by ScreensTest.workoutSession, and the
		// list holds its two exercises.
		assertEquals("1:15", ((TextView) summary.findViewById(R.id.totalTimeText)).getText().toString());
		assertEquals(2, ((ListView) summary.findViewById(R.id.exerciseSummaryListView)).getAdapter().getCount());
		EditText note = summary.findViewById(R.id.exerciseNote);
		assertTrue(note.isEnabled());
		note.setText(" good one ");
		// Pausing and stopping the Summary is where the note is expected to be saved, trimmed of
		// its outer spaces.
		controller.pause().stop();
		assertEquals("good one", CacheUtil.getFitnessHistory().getSession(0).getNote());

		// BACK after the wait opens the Summary too
		UpsellActivity again = Robolectric.buildActivity(UpsellActivity.class,
				UpsellActivity.getStartIntent(mApp, mSessionJson)).setup().get();
		// This is a fresh Upsell with the full 8000 ms passed, so BACK now finishes it and starts
		// the Summary.
		passTime(8000);
		pressBack(again);
		assertTrue(again.isFinishing());
		assertEquals(FitnessSummaryActivity.class.getName(),
				shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void summarySharesToFacebookAndTwitter() throws Exception {
		FitnessSummaryActivity summary = Robolectric.buildActivity(FitnessSummaryActivity.class,
				FitnessSummaryActivity.getStartIntent(mApp, mSessionJson)).setup().get();
		// no session yet, e.g. the process was restarted during the login: its result is dropped
		Session.setActiveSession(null);
		// With no active session, the login result is expected to be ignored without an error.
		summary.onActivityResult(FacebookHandler.getRequestCode(), Activity.RESULT_OK, null);

		// a token saved by an earlier sign-in opens the session: the feed shows once
		mApp.getSharedPreferences("facebook-session", Context.MODE_PRIVATE).edit().putString("access_token", "saved").commit();
		summary.findViewById(R.id.facebookButton).performClick();
		AppHost.idle();
		// Exactly one WebDialog is counted among all shown dialogs, so the feed was shown once and
		// not twice.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof WebDialog).count());
		Dialog feed = ShadowDialog.getLatestDialog();
		assertTrue(feed.isShowing());
		feed.dismiss();

		summary.findViewById(R.id.twitterButton).performClick();
		Intent chooser = shadowOf(summary).getNextStartedActivity();
		// The started intent is a chooser that carries the send intent in EXTRA_INTENT.
		Intent tweet = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals(summary.getString(R.string.fitness_flow_twitter_subject), tweet.getStringExtra(Intent.EXTRA_SUBJECT));

		summary.findViewById(R.id.summaryDoneButton).performClick();
		assertTrue(summary.isFinishing());
	}

	@Test
	public void summaryOfAnEmptyWorkoutSaysSoAndTakesNoNote() {
		FitnessSummaryActivity summary = Robolectric.buildActivity(FitnessSummaryActivity.class,
				FitnessSummaryActivity.getStartIntent(mApp, FitnessSession.getEmptySession())).setup().get();
		assertEquals(summary.getString(R.string.no_workout_summary),
				((TextView) summary.findViewById(R.id.summaryTitleBar)).getText().toString());
		assertEquals(summary.getString(R.string.frowney_face),
				((TextView) summary.findViewById(R.id.totalTimeText)).getText().toString());
		// For an empty session the note field is disabled, so no note can be typed.
		assertFalse(summary.findViewById(R.id.exerciseNote).isEnabled());
	}
}
