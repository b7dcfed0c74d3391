/*
 * Builds the launcher after AppHost.boot and checks that it runs under the app's own Application
 * class and that its buttons open their screens. The background download is observed only through
 * the broadcast the service sends when done. The test waits for it with AppHost.waitFor after
 * delivering the launcher's service starts. Each button check clicks, lets openStarted build the
 * activity the launcher started, and checks its class and content view.
 */
package com.ralvodor.fitnessflow.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.menu.FAQActivity;
import com.ralvodor.fitnessflow.menu.HistoryActivity;
import com.ralvodor.fitnessflow.menu.SettingsActivity;
import com.ralvodor.fitnessflow.utils.FitnessFlowIntentUtil;
import com.ralvodor.fitnessflow.utils.FitnessFlowIntentUtil.FitnessFlowIntents;
import com.ralvodor.lib.RalvodorApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app starts from its launcher, which opens the workout, History, Settings and FAQ. */
@RunWith(RobolectricTestRunner.class)
public class FitnessSelectionActivityTest {

	private Application mApp;
	private FitnessSelectionActivity mLauncher;

	@Before
	public void startLauncher() {
		mApp = RuntimeEnvironment.getApplication();
		AppHost.boot();
		mLauncher = Robolectric.buildActivity(FitnessSelectionActivity.class).setup().get();
	}

	@After
	public void endWorkout() {
		// Cancels only when a workout is running, so tests that never started one make no cancel
		// call.
		if (FitnessFlowService.isFitnessFlowing()) {
			AppHost.service.get().cancelFitnessFlow();
		}
	}

	@Test
	public void startsThroughTheRealApplicationAndDownloadsInTheBackground() throws Exception {
		assertTrue(mApp instanceof FitnessFlowApplication);
		assertEquals(mApp, RalvodorApplication.getContext());
		assertFalse(FitnessFlowApplication.isProApp());

		// Robolectric queues the launcher's startService calls until they are delivered here.
		// Without this step the service never runs the download.
		AppHost.deliverServiceStarts();
		String complete = FitnessFlowIntentUtil.getStringForIntentKey(mApp,
				FitnessFlowIntents.BROADCAST_CONTENT_DOWNLOAD_COMPLETE);
		// Allows up to 20 s of real time, running the main looper every 20 ms, until the
		// completion broadcast has been sent.
		assertTrue("the service ran the background download", AppHost.waitFor(() -> shadowOf(mApp)
				.getBroadcastIntents().stream().anyMatch(i -> complete.equals(i.getAction())), 20000));
	}

	@Test
	public void controlsOpenTheirScreens() throws Exception {
		assertOpens(R.id.selection_history_button, HistoryActivity.class);
		assertOpens(R.id.selection_settings_button, SettingsActivity.class);
		assertOpens(R.id.selection_faq_button, FAQActivity.class);
		// Opening the other three screens leaves no workout running; the workout button is
		// expected to start one.
		assertFalse(FitnessFlowService.isFitnessFlowing());
		assertOpens(R.id.selection_workout_button, FitnessFlowActivity.class);
		assertTrue(FitnessFlowService.isFitnessFlowing());
	}

	private void assertOpens(int buttonId, Class<? extends Activity> screen) throws Exception {
		mLauncher.findViewById(buttonId).performClick();
		Activity opened = AppHost.openStarted(mLauncher);
		assertEquals(screen, opened.getClass());
		assertNotNull(opened.getWindow().getDecorView().findViewById(android.R.id.content));
	}
}
