/*
 * Checks the library results the app depends on. A sound's URL is built from a hashed name, and a
 * file with that name must exist in the local server's store. Server URLs and the cookie domain
 * come from the base URL setting. Reminder preferences round-trip, with the caller's default used
 * when unset. An error message is pulled from a JSON body, and null input gives null. There is no
 * @Before: the context is read once when the field is initialised.
 */
package com.ralvodor.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.data.FitnessFlowSound.SoundType;
import com.ralvodor.fitnessflow.utils.ResourceUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library rules the app's jobs rest on: hashed names, server URLs, reminder prefs, error bodies. */
@RunWith(RobolectricTestRunner.class)
public class LibUtilsTest {

	private final Context mContext = RuntimeEnvironment.getApplication();

	@Test
	public void soundNamesAreHashedAsTheServerNamesItsFiles() {
		// the server's file name is sha1 of the formatted sound name (lower-case hex, zero-padded)
		String url = ResourceUtil.getSoundUriString(mContext.getResources(), SoundType.TITLE, 101, 1);
		// The last path segment is a 40-digit hex name plus .wav under /sounds.
		assertEquals("http://localhost:8089/sounds/35c4306e335a97cd5d1e2f34906a12e727f9f05f.wav", url);
		// The store path is relative to the working directory, tying the computed name to a file
		// the test server can serve.
		assertTrue(new File("stubs/localserver/store/sounds", url.substring(url.lastIndexOf('/') + 1)).exists());
	}

	@Test
	public void serverUrlsComeFromTheBaseUrlSetting() {
		// A string resource holding a path is resolved against the base URL setting.
		assertEquals("http://localhost:8089/exercises/lite.json",
				EnvUtil.getInstance().getSecureAbsoluteURL(R.string.url_scoped_workout_exercises_lite));
		// a cookie's domain: the host alone
		assertEquals("localhost", EnvUtil.getInstance().getBaseDomain());
	}

	@Test
	public void remindersRoundTripThroughPreferences() {
		assertFalse(RalvodorDataUtil.getFFRemindersScheduled(mContext));
		// Unset, the reminders are not scheduled and the time is the caller's default, 1080
		// minutes.
		assertEquals(18 * 60, RalvodorDataUtil.getFFReminderTime(mContext, 18 * 60));

		// Scheduled flag, days value and time (450 minutes) are stored and each read back
		// unchanged.
		RalvodorDataUtil.setFFReminders(mContext, true, 0x22, 7 * 60 + 30);
		assertTrue(RalvodorDataUtil.getFFRemindersScheduled(mContext));
		assertEquals(0x22, RalvodorDataUtil.getFFReminderDays(mContext));
		assertEquals(7 * 60 + 30, RalvodorDataUtil.getFFReminderTime(mContext, 18 * 60));
	}

	@Test
	public void serverErrorBodyGivesItsMessage() throws Exception {
		assertEquals("Locked", DialogUtil.extractErrorFromJson("{\"error\":\"Locked\"}"));
		assertNull(DialogUtil.extractErrorFromJson(null));
	}
}
