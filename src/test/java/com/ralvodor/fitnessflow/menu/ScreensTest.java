/*
 * Drives the app's secondary screens through Robolectric, starting each from the launcher as a
 * user would: History with its edit and delete dialogs, the history detail, Settings, Reminders,
 * the FAQ list and the in-app web page. Each test begins with AppHost booted, the saved history
 * emptied and a fresh launcher, and ends by destroying the service AppHost started. Screens are
 * reached by clicking and then opening the activity the click started, so each assertion also
 * covers the intent routing between screens. Service work is observed through the intents the app
 * passed to startService, and persisted effects are read back from CacheUtil, RalvodorDataUtil and
 * the shadow alarm and notification managers.
 */
package com.ralvodor.fitnessflow.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.activity.WebViewActivity;
import com.ralvodor.fitnessflow.app.FitnessFlowReplayActivity;
import com.ralvodor.fitnessflow.app.FitnessFlowService;
import com.ralvodor.fitnessflow.app.FitnessSelectionActivity;
import com.ralvodor.fitnessflow.data.BaseExerciseInfo;
import com.ralvodor.fitnessflow.data.ExerciseInfo;
import com.ralvodor.fitnessflow.data.FitnessHistory;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.fitnessflow.utils.FitnessFlowIntentUtil;
import com.ralvodor.fitnessflow.utils.FitnessFlowIntentUtil.FitnessFlowIntents;
import com.ralvodor.fitnessflow.utils.RemindersUtil;
import com.ralvodor.lib.utils.EnvUtil;
import com.ralvodor.lib.utils.RalvodorDataUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;

/** History, its detail, Settings, Reminders, FAQ and the web page, opened from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The Robolectric application, used to read started services, broadcasts, strings and system
	 * services.
	 */
	private Application mApp;
	/**
	 * The launcher every test starts from; its buttons open the screens under test.
	 */
	private FitnessSelectionActivity mLauncher;

	/**
	 * Runs before each test so no session saved by an earlier test shows up in History.
	 */
	@Before
	public void startLauncher() {
		mApp = RuntimeEnvironment.getApplication();
		AppHost.boot();
		CacheUtil.saveFitnessHistory(FitnessHistory.getEmptyHistory());
		// setup() takes the launcher through create, start and resume so its buttons can be
		// clicked.
		mLauncher = Robolectric.buildActivity(FitnessSelectionActivity.class).setup().get();
	}

	/**
	 * Destroys the service started for each test so the next test's boot starts from a fresh one.
	 */
	@After
	public void stopService() {
		AppHost.service.destroy();
	}

	/** A session as a finished workout saves it: two exercises (30 s and 45 s) of this (lite) app. */
	public static FitnessSession workoutSession(String type) throws Exception {
		// Two exercises of 30 and 45 seconds total 75 seconds, which the detail screen shows as
		// 1:15.
		List<ExerciseInfo> exercises = new ArrayList<ExerciseInfo>();
		ExerciseInfo squats = new ExerciseInfo(new BaseExerciseInfo(1, "Squats", "vidSquats"));
		squats.setDurationSecs(30);
		ExerciseInfo lunges = new ExerciseInfo(new BaseExerciseInfo(2, "Lunges", "vidLunges"));
		lunges.setDurationSecs(45);
		exercises.add(squats);
		exercises.add(lunges);
		FitnessSession session = FitnessSession.createPostWorkoutSession(exercises, null, null);
		// Only when a different type is asked for is the app_type field rewritten and the session
		// parsed again; null keeps the type the app assigned.
		if (type != null && !type.equals(session.getSessionType())) {
			JSONObject json = session.getJSONObject();
			json.put("app_type", type);
			session = new FitnessSession(json);
		}
		return session;
	}

	/**
	 * Clicks the launcher's History button and opens the activity that click started, returning
	 * its controller so the test can drive the lifecycle.
	 */
	private ActivityController<HistoryActivity> openHistory() throws Exception {
		mLauncher.findViewById(R.id.selection_history_button).performClick();
		return AppHost.openStartedController(mLauncher);
	}

	/** The next intent the app handed to startService with this action (binds are skipped). */
	private Intent startedService(String action) {
		// Each call consumes the queue of started services, so intents with other actions before
		// the match are dropped and cannot be found later.
		Intent intent;
		while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * Lays out the list's rows first so child views exist, then converts the adapter position to a
	 * child index by subtracting the first visible position.
	 */
	private static View row(ListView list, int position) {
		shadowOf(list).populateItems();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void historyListsEditsAndDeletesASavedSession() throws Exception {
		CacheUtil.saveNewSessionToHistory(workoutSession(null));
		ActivityController<HistoryActivity> controller = openHistory();
		ListView list = controller.get().findViewById(R.id.historyListView);
		assertEquals(1, list.getAdapter().getCount());
		View row = row(list, 0);
		// A new session has no stored title, so the row shows the default title numbered 1.
		assertEquals(FitnessSession.getDefaultSessionTitle(mApp, 1),
				((TextView) row.findViewById(R.id.history_item_title)).getText().toString());

		// edit: title and note, saved when the screen stops
		row.findViewById(R.id.history_item_edit_button).performClick();
		// The edit button opens a dialog holding the title and note fields.
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.edit_history_title)).setText("  Leg day ");
		((EditText) edit.findViewById(R.id.edit_history_note)).setText("felt strong");
		// The title was entered with surrounding spaces; the row shows it trimmed to Leg day.
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("Leg day", ((TextView) row(list, 0).findViewById(R.id.history_item_title)).getText().toString());
		// The edited history is written only when the screen stops, so the cache is read after
		// stop.
		controller.pause().stop();
		FitnessSession saved = CacheUtil.getFitnessHistory().getSession(0);
		assertEquals("Leg day", saved.getSessionTitle());
		assertEquals("felt strong", saved.getNote());
		// Brings the screen back so the list can be used for the delete flow.
		controller.start().resume();

		// delete, after the confirmation
		row(list, 0).findViewById(R.id.history_item_edit_button).performClick();
		// In the edit dialog the negative button starts a delete, which opens a confirmation
		// dialog whose positive button carries it out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		// The deletion empties both the list shown and the saved history.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(0, CacheUtil.getFitnessHistory().getHistorySize());
	}

	@Test
	public void historyRowOpensTheDetailWhichRepeatsTheWorkout() throws Exception {
		CacheUtil.saveNewSessionToHistory(workoutSession(null));
		HistoryActivity history = openHistory().get();
		ListView list = history.findViewById(R.id.historyListView);
		// Rows are populated first so the item click has a view to act on.
		row(list, 0);
		shadowOf(list).performItemClick(0);
		HistoryDetailActivity detail = AppHost.openStarted(history);

		assertEquals("1:15", ((TextView) detail.findViewById(R.id.totalTimeText)).getText().toString());
		assertEquals(FitnessSession.getDefaultSessionTitle(mApp, 1),
				((TextView) detail.findViewById(R.id.summaryTitleBar)).getText().toString());
		ListView exercises = detail.findViewById(R.id.exerciseSummaryListView);
		assertEquals(2, exercises.getAdapter().getCount());
		// In the detail view the note field is shown but cannot be edited.
		assertFalse(detail.findViewById(R.id.exerciseNote).isEnabled());

		// do again: the service gets the session and the replay screen opens
		View doAgain = detail.findViewById(R.id.summaryDoneButton);
		assertEquals(View.VISIBLE, doAgain.getVisibility());
		// The service must already be set up by the boot, since do again hands the session to it.
		assertTrue(FitnessFlowService.isInitialized());
		doAgain.performClick();
		// The expected action is read from an intent built by the service's own factory, so the
		// test does not repeat the action string.
		Intent start = startedService(FitnessFlowService.getStartFitnessFlowIntent(mApp, null).getAction());
		// The start intent carries the saved session's JSON unchanged, so the replay uses exactly
		// what History stored.
		assertEquals(CacheUtil.getFitnessHistory().getSession(0).getJSONString(),
				start.getStringExtra(FitnessSession.EXTRA_FITNESS_SESSION));
		assertEquals(FitnessFlowReplayActivity.class.getName(),
				shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		// The detail screen finishes once the replay is started.
		assertTrue(detail.isFinishing());
	}

	/** Do again: lite sessions replay; pro sessions need the pro app; untyped (old) ones never replay. */
	@Test
	public void doAgainFollowsTheProLiteRule() throws Exception {
		// Saves a lite session, a pro session, and an old session whose app_type key has been
		// removed; later saves appear first in the list.
		CacheUtil.saveNewSessionToHistory(workoutSession(null));
		CacheUtil.saveNewSessionToHistory(workoutSession("pro"));
		FitnessSession old = workoutSession(null);
		old.getJSONObject().remove("app_type");
		CacheUtil.saveNewSessionToHistory(new FitnessSession(old.getJSONObject()));
		HistoryActivity history = openHistory().get();
		ListView list = history.findViewById(R.id.historyListView);
		// These tests run as the lite app, which decides the outcome for the pro session.
		assertFalse(FitnessFlowApplication.isProApp());

		// newest first: old, pro, lite
		row(list, 0).findViewById(R.id.history_item_do_again_button).performClick();
		assertEquals(mApp.getString(R.string.error_replaying_old_workout), ShadowToast.getTextOfLatestToast());
		row(list, 1).findViewById(R.id.history_item_do_again_button).performClick();
		assertEquals(mApp.getString(R.string.error_replaying_pro_workout), ShadowToast.getTextOfLatestToast());
		// Neither refusal started an activity; each only showed a toast.
		assertNull(shadowOf(history).getNextStartedActivity());
		row(list, 2).findViewById(R.id.history_item_do_again_button).performClick();
		assertEquals(FitnessFlowReplayActivity.class.getName(),
				shadowOf(history).getNextStartedActivity().getComponent().getClassName());

		// the detail of a pro session hides do again in the lite app
		shadowOf(list).performItemClick(1);
		HistoryDetailActivity detail = AppHost.openStarted(history);
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.summaryDoneButton).getVisibility());
	}

	/**
	 * Clicks the launcher's Settings button and returns the activity it started.
	 */
	private SettingsActivity openSettings() throws Exception {
		mLauncher.findViewById(R.id.selection_settings_button).performClick();
		return AppHost.openStarted(mLauncher);
	}

	/**
	 * Finds the preference's position in the screen's root adapter and clicks that position, since
	 * preference clicks are handled by the screen; fails the test if the key is not listed.
	 */
	private static void click(SettingsActivity settings, int keyId) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		Preference pref = settings.findPreference(settings.getString(keyId));
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
			if (screen.getRootAdapter().getItem(i) == pref) {
				screen.onItemClick(null, null, i, 0);
				return;
			}
		}
		throw new AssertionError("no preference " + settings.getString(keyId));
	}

	@Test
	public void settingsClearsTheCacheAndShowsTheNewSize() throws Exception {
		// Writes a 20000-byte file into the cache directory so the size in the clear-cache title
		// is not zero.
		File cacheDir = new File(CacheUtil.getMainCacheDirectory());
		cacheDir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(cacheDir, "big.dat"));
		out.write(new byte[20000]);
		out.close();
		SettingsActivity settings = openSettings();
		String complete = FitnessFlowIntentUtil.getStringForIntentKey(mApp,
				FitnessFlowIntents.BROADCAST_CONTENT_DOWNLOAD_COMPLETE);
		// Settings waits for content downloading to finish; up to 20 seconds are allowed for its
		// completion broadcast.
		assertTrue(AppHost.waitFor(() -> shadowOf(mApp).getBroadcastIntents().stream()
				.anyMatch(i -> complete.equals(i.getAction())), 20000));
		Preference clear = settings.findPreference(settings.getString(R.string.settings_key_clear_cache));
		// The size is computed after the screen opens, so the title is polled until it ends with a
		// size in KB or MB.
		assertTrue(AppHost.waitFor(() -> clear.getTitle().toString().matches(".*\\d KB\\)|.*\\d MB\\)"), 5000));
		assertTrue(clear.isEnabled());

		click(settings, R.string.settings_key_clear_cache);
		// Clearing asks for confirmation; only the positive button sends the clear-cache request
		// to the service.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertNotNull(startedService(FitnessFlowService.getClearCacheIntent(mApp).getAction()));
		String empty = settings.getString(R.string.clear_cache_title, "0 B");
		// After the service clears the cache the title is recomputed to 0 B and the test file is
		// gone.
		assertTrue(AppHost.waitFor(() -> empty.equals(clear.getTitle().toString()), 5000));
		assertFalse(new File(cacheDir, "big.dat").exists());
	}

	@Test
	public void settingsChecksForUpdatesUpgradesRatesAndListsOtherApps() throws Exception {
		SettingsActivity settings = openSettings();

		// Checking for updates both sends a service request and shows a dialog with the checking
		// message.
		click(settings, R.string.settings_key_check_for_updates);
		assertNotNull(startedService(FitnessFlowService.getCheckForUpdateIntent(mApp).getAction()));
		assertEquals(settings.getString(R.string.check_for_updates_msg),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		click(settings, R.string.settings_key_upgrade);
		// Upgrade opens the marketplace page for the pro app and rate opens the one for this app,
		// told apart by the boolean argument.
		assertEquals(FitnessFlowApplication.getMarketplaceUrl(true),
				shadowOf(settings).getNextStartedActivity().getDataString());
		click(settings, R.string.settings_key_rate);
		assertEquals(FitnessFlowApplication.getMarketplaceUrl(false),
				shadowOf(settings).getNextStartedActivity().getDataString());

		click(settings, R.string.settings_key_ralvodor_apps);
		AlertDialog apps = ShadowAlertDialog.getLatestAlertDialog();
		View full = apps.findViewById(R.id.fitness_flow_full_button);
		// In the lite app the other-apps dialog offers the full version button.
		assertEquals(View.VISIBLE, full.getVisibility());
		full.performClick();
		assertEquals(FitnessFlowApplication.getMarketplaceUrl(true),
				shadowOf(settings).getNextStartedActivity().getDataString());
		apps.findViewById(R.id.workout_trainer_button).performClick();
		assertEquals(settings.getString(R.string.url_workout_trainer_in_google_marketplace),
				shadowOf(settings).getNextStartedActivity().getDataString());

		Preference about = settings.findPreference(settings.getString(R.string.settings_key_about));
		// The About entry shows the version and is informational only, so it cannot be selected.
		assertEquals("Version " + FitnessFlowApplication.getApplicationVersion(settings), about.getTitle().toString());
		assertFalse(about.isSelectable());
	}

	@Test
	public void remindersAreSavedAndTheAlarmPostsTheNotificationThatOpensTheLauncher() throws Exception {
		SettingsActivity settings = openSettings();
		// The Reminders entry opens its own activity, driven here through a controller so its
		// lifecycle can be ended.
		click(settings, R.string.settings_key_reminders);
		ActivityController<RemindersActivity> controller = AppHost.openStartedController(settings);
		RemindersActivity reminders = controller.get();
		((CheckBox) reminders.findViewById(R.id.remind_me_checkbox)).setChecked(true);
		((CheckBox) reminders.findViewById(R.id.monday_checkbox)).setChecked(true);
		// Reminder choices are saved and scheduled when the screen goes away, so the checks come
		// after destroy.
		controller.pause().stop().destroy();

		assertTrue(RalvodorDataUtil.getFFRemindersScheduled(mApp));
		assertEquals(2, RalvodorDataUtil.getFFReminderDays(mApp)); // Monday's bit
		// No time was picked, so the stored value is 18 * 60 = 1080; read as minutes after
		// midnight it agrees with the alarm's hour of 18 checked below.
		assertEquals(18 * 60, RalvodorDataUtil.getFFReminderTime(mApp, -1));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(AlarmManager.class));
		// One weekday selected gives exactly one alarm.
		assertEquals(1, alarms.getScheduledAlarms().size());
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar when = Calendar.getInstance();
		when.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(Calendar.MONDAY, when.get(Calendar.DAY_OF_WEEK));
		assertEquals(18, when.get(Calendar.HOUR_OF_DAY));
		// The alarm is the next Monday at 18:00, so it lies after now and at most seven days
		// ahead.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis());
		assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + 7 * AlarmManager.INTERVAL_DAY);

		// the alarm fires once the app's screens are closed (their last unbind idles the service):
		// the notification is posted and next week's alarm set
		AppHost.service.get().onUnbind(null);
		// Firing the alarm posts one notification and schedules the following week's alarm, so the
		// alarm count stays at one.
		alarms.fireAlarm(alarm);
		AppHost.idle();
		NotificationManager nm = (NotificationManager) mApp.getSystemService(NotificationManager.class);
		List<Notification> posted = shadowOf(nm).getAllNotifications();
		assertEquals(1, posted.size());
		ShadowPendingIntent open = shadowOf(posted.get(0).contentIntent);
		assertTrue(open.isActivityIntent());
		// Tapping the notification opens the launcher activity.
		assertEquals(FitnessSelectionActivity.class.getName(), open.getSavedIntent().getComponent().getClassName());
		assertEquals(1, alarms.getScheduledAlarms().size());

		// a reboot sets the alarms again
		RemindersUtil.clearExistingReminders(mApp);
		assertEquals(0, alarms.getScheduledAlarms().size());
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppHost.idle();
		assertEquals(1, alarms.getScheduledAlarms().size());
	}

	@Test
	public void faqListsTheQuestions() throws Exception {
		mLauncher.findViewById(R.id.selection_faq_button).performClick();
		FAQActivity faq = AppHost.openStarted(mLauncher);
		ListView list = faq.findViewById(R.id.faq_list);
		String[] entries = faq.getResources().getStringArray(R.array.faq_array);
		// The list has one more item than the FAQ array because position 0 is the title, so the
		// first question is at position 1.
		assertEquals(entries.length + 1, list.getAdapter().getCount());
		assertEquals(entries[0], list.getAdapter().getItem(1).toString());
		shadowOf(list).populateItems();
		assertEquals(faq.getString(R.string.faq_title), ((TextView) list.getChildAt(0)).getText().toString());
	}

	@Test
	public void webPageLoadsWithTheAppHeadersAndCookie() throws Exception {
		// The page URL is built from the environment's base URL, the same host the cookie is
		// checked for.
		String url = EnvUtil.getInstance().getBaseURL() + "/help";
		mLauncher.startActivity(WebViewActivity.createIntent(mLauncher, url));
		WebViewActivity page = AppHost.openStarted(mLauncher);
		WebView web = page.findViewById(R.id.webview);
		// Loading happens after the activity opens, so the test polls until the WebView has loaded
		// the requested URL.
		assertTrue(AppHost.waitFor(() -> url.equals(shadowOf(web).getLastLoadedUrl()), 5000));
		Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
		// Each load sends headers naming the app and its version, and the app sets a cookie
		// marking the visitor as the Android app.
		assertEquals("FitnessFlowAndroidApp", headers.get("X-RALVODOR-APP"));
		assertEquals(FitnessFlowApplication.getApplicationVersion(page), headers.get("X-RALVODOR-APP-VERSION"));
		assertTrue(CookieManager.getInstance().getCookie(EnvUtil.getInstance().getBaseURL()).contains("android_app_user=1"));
		// Back on the first loaded page finishes the activity.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}
}
