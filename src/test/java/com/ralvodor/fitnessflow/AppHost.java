package com.ralvodor.fitnessflow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.ralvodor.fitnessflow.app.FitnessFlowService;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Host glue for runs under Robolectric: what Android itself does between the app's components
 * (running the service that activities start and bind, opening the activities they start), and
 * the phone's mounted external storage, plus the local stand-in server the app's settings name.
 */
public final class AppHost {
	private static LocalServer sServer;
	private static int sStartId;
	public static ServiceController<FitnessFlowService> service;

	private AppHost() {
	}

	/** Mounts storage, starts the local server once and creates the service the app binds to. */
	public static FitnessFlowService boot() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		if (sServer == null) {
			try {
				sServer = LocalServer.start(LocalServer.DEFAULT_PORT);
			} catch (IOException e) {
				// already serving in this machine (e.g. the start command's server)
			}
		}
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(FitnessFlowService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, FitnessFlowService.class), service.get().onBind(null));
		return service.get();
	}

	/** Hands the intents that the app passed to startService to the running service. */
	public static void deliverServiceStarts() {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			service.get().onStartCommand(intent, 0, ++sStartId);
		}
	}

	/** Opens the activity that {@code from} started last, as the system would, and resumes it. */
	public static <T extends Activity> T openStarted(Activity from) throws ClassNotFoundException {
		return AppHost.<T>openStartedController(from).get();
	}

	/** As openStarted, but hands back the controller, so a test can stop or destroy the activity as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> ActivityController<T> openStartedController(
			Activity from) throws ClassNotFoundException {
		deliverServiceStarts();
		Intent intent = shadowOf(from).getNextStartedActivity();
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return controller;
	}

	/** Runs the main looper's due tasks. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for up to the given time; returns the condition. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		idle();
		return condition.getAsBoolean();
	}
}
