/*
 * Tests for the sharing helpers: each one builds an Intent and starts it from a fully set-up
 * Activity, and the test reads it back through Robolectric's getNextStartedActivity. setUp builds
 * workout 42, and program() builds a 14-day program named "Strong". In the "no app" cases,
 * checkActivities(true) makes starting an intent that nothing resolves throw, and the helpers then
 * show a toast, which the test reads through ShadowToast. The calendar test also waits for the
 * workout's cache file, written in the background after the event is added.
 */
package com.ralvodor.lib.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.view.View;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.lib.R;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.ProgramInstance;
import com.ralvodor.lib.models.WorkoutObject;
import com.ralvodor.lib.tasks.WorkoutObjectLoader;

import java.io.File;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sharing a workout or a program by calendar, email, SMS and Twitter. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	private Activity mActivity;
	private WorkoutObject mWorkout;

	@Before
	public void setUp() throws Exception {
		AppHost.boot();
		// setup() runs the activity through its lifecycle before it is used to start activities.
		mActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// Id 42 and this title match the server's workout 42. The total time, 2 × (600 + 300) =
		// 1800 s, equals the event length asserted in the calendar test.
		mWorkout = new WorkoutObject(new JSONObject("{\"id\":42,\"title\":\"Quick full body\",\"difficulty_id\":1,"
				+ "\"interval_sets\":[{\"interval_repetitions\":2,\"intervals\":[{\"title\":\"A\",\"seconds\":600},"
				+ "{\"title\":\"B\",\"seconds\":300}]}]}"));
	}

	private ProgramInstance program() throws Exception {
		// num_days 14 is what the completed-program email renders as "2 weeks".
		return new ProgramInstance(new JSONObject("{\"id\":9,\"device_notifs_enabled\":false,\"user\":{\"id\":5},"
				+ "\"start_date\":\"2014-05-01T12:00:00Z\",\"program_template\":{\"id\":3,\"name\":\"Strong\",\"num_days\":14,"
				+ "\"difficulty_id\":3},\"program_instance_workouts\":[{\"day_offset\":0,\"workout_overview\":{\"title\":\"A\"}}]}"));
	}

	@Test
	public void calendarEventStartsTomorrowOnAQuarterHourAndPrefetchesTheWorkout() throws Exception {
		// The cache is removed first, so that the file found later must have been written by this
		// call.
		WorkoutObjectLoader.deleteCacheFile(42);
		CalendarUtil.addEvent(mActivity, mWorkout);
		Intent event = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, event.getAction());
		assertEquals("vnd.android.cursor.item/event", event.getType());
		long begin = event.getLongExtra("beginTime", 0);
		assertEquals(1800 * 1000L, event.getLongExtra("endTime", 0) - begin);
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(begin);
		// The event starts on a whole quarter hour.
		assertEquals(0, start.get(Calendar.MINUTE) % 15);
		// The event's end, begin + 1800 s, must fall within 8 minutes of exactly one day from now,
		// allowing for the quarter-hour rounding and the time the test takes.
		assertTrue(Math.abs(begin + 1800 * 1000L - System.currentTimeMillis() - 24 * 3600 * 1000L) <= 8 * 60 * 1000L);
		assertTrue(event.getStringExtra("title").contains("Quick full body"));
		assertTrue(event.getStringExtra("description").contains("http://localhost:8089/workouts/42"));

		// The cache path is external storage, then the app's main directory, then
		// .Workouts/42.json. It appears in the background, so the test waits for it.
		File cache = new File(Environment.getExternalStorageDirectory() + RalvodorApplication.getMainApp().getMainDir()
				+ ".Workouts/42.json");
		assertTrue(AppHost.waitFor(cache::isFile, 10000));
		WorkoutObjectLoader.deleteCacheFile(42);

		// no calendar on the phone: a toast instead
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		CalendarUtil.addEvent(mActivity, mWorkout);
		assertEquals(mActivity.getString(R.string.no_calendar_application_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emailAndSmsCarryTheLinks() throws Exception {
		EmailShareUtil.shareWorkoutViaEmail(mActivity, mWorkout, program(), true);
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		// The chooser intent carries the actual mail intent in its EXTRA_INTENT extra.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", mail.getType());
		assertEquals(String.format(mActivity.getString(R.string.share_workout_email_subject), "Quick full body"),
				mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body.contains("Quick full body"));
		// The email links to the full workout page with a source parameter for workout emails.
		assertTrue(body.contains("http://localhost:8089/workouts/42?src=drd_workout_email"));
		// The program passed in is mentioned by name in the body.
		assertTrue(body.contains("Strong"));

		EmailShareUtil.shareProgramViaEmail(mActivity, program(), ShareProgramState.COMPLETED);
		mail = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(ShareProgramState.COMPLETED.getShareEmailSubject(mActivity, program()), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("Strong"));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("2 weeks"));

		SmsShareUtil.getShareWorkoutViaSmsListener(mActivity, mWorkout).onClick(new View(mActivity));
		Intent sms = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		// The SMS body is the resource format filled with the workout title, the app name and the
		// short download link for source "sa".
		assertEquals(String.format(mActivity.getString(R.string.share_workout_sms_message), "Quick full body",
				RalvodorApplication.getMainApp().getApplicationName(),
				RalvodorApplication.getMainApp().getShortApplicationDownloadUrl("sa")), sms.getStringExtra("sms_body"));

		// With activity checks on and no SMS app registered, promptToSendSMS falls back to a
		// toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		SmsShareUtil.promptToSendSMS(mActivity, "hi");
		assertEquals(mActivity.getString(R.string.no_sms_app_available), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterPrefersAnInstalledClientElseTheChooser() throws Exception {
		// No Twitter client is registered yet, so a chooser wrapping a plain text intent is
		// started.
		TwitterShareUtil.shareViaTwitter(mActivity, "subject", mWorkout.getTwitterShareMessage(mActivity));
		Intent chooser = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent plain = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Check out this workout: Quick full body http://localhost:8089/w/42", plain.getStringExtra(Intent.EXTRA_TEXT));

		// A fake activity in the Twitter package is registered for text/plain ACTION_SEND, so the
		// helper can find an installed client.
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.Composer";
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
		shadowOf(mActivity.getPackageManager()).addResolveInfoForIntent(send, twitter);
		TwitterShareUtil.shareViaTwitter(mActivity, "subject", "message");
		// With the client present, the intent is addressed to its package directly, and no chooser
		// is used.
		Intent direct = shadowOf(mActivity).getNextStartedActivity();
		assertEquals("com.twitter.android", direct.getPackage());
		assertEquals("message", direct.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(Intent.ACTION_CHOOSER.equals(direct.getAction()));
	}
}
