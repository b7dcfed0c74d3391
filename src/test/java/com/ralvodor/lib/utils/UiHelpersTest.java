/*
 * Checks the notification layout, audio focus, the context-menu layout and a few small UI helpers
 * under Robolectric. Each test boots the app host and uses the application as context. Applying
 * RemoteViews inflates a real view tree so its texts and visibility can be read. Audio focus is
 * checked through Robolectric's AudioManager shadow before and after turning on the ducking
 * preference. MenuActivity is created through Robolectric so that showing the row's context menu
 * reaches its onCreateContextMenu.
 */
package com.ralvodor.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ralvodor.fitnessflow.AppHost;
import com.ralvodor.lib.R;
import com.ralvodor.lib.ui.ContextMenuRelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notification views, audio focus, the context-menu layout and the small UI helpers. */
@RunWith(RobolectricTestRunner.class)
public class UiHelpersTest {
	private Context mContext;

	@Before
	public void setUp() {
		AppHost.boot();
		mContext = RuntimeEnvironment.getApplication();
	}

	@Test
	public void notificationViewShowsTitleTimeAndMessage() {
		RemoteViews views = NotificationUtil.createCustomView(mContext, R.drawable.ic_workout_dumbbell_mid, "Workout time", "Let's go");
		// apply() inflates the remote layout into a real view so its children can be read.
		View shown = views.apply(mContext, new FrameLayout(mContext));
		assertEquals("Workout time", ((TextView) shown.findViewById(R.id.notification_title)).getText().toString());
		assertEquals("Let's go", ((TextView) shown.findViewById(R.id.notification_message)).getText().toString());
		assertEquals(View.VISIBLE, shown.findViewById(R.id.notification_time).getVisibility());
		// The extra true argument hides the time view, which is shown by default.
		View noTime = NotificationUtil.createCustomView(mContext, R.drawable.ic_workout_dumbbell_mid, "t", "m", true)
				.apply(mContext, new FrameLayout(mContext));
		assertTrue(noTime.findViewById(R.id.notification_time).getVisibility() != View.VISIBLE);
	}

	@Test
	public void audioFocusOnlyWhenDuckingIsOn() {
		AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		AudioFocusWrapper focus = new AudioFocusWrapper(mContext);
		focus.requestAudioFocus();
		// With the ducking preference unset, no focus request reaches the AudioManager.
		assertEquals(null, shadowOf(audio).getLastAudioFocusRequest());

		// commit() writes synchronously, so the next request already sees the setting.
		PreferenceManager.getDefaultSharedPreferences(mContext).edit()
				.putBoolean(mContext.getString(R.string.settings_key_use_audio_ducking), true).commit();
		focus.requestAudioFocus();
		// With ducking on, the request asks for transient focus that allows ducking, and
		// abandoning passes a listener back.
		assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).getLastAudioFocusRequest().durationHint);
		focus.abandonAudioFocus();
		assertTrue(shadowOf(audio).getLastAbandonedAudioFocusListener() != null);
	}

	/** A caller's screen that reads the tag of the row its context menu is for. */
	public static class MenuActivity extends Activity {
		Object mTag;

		@Override
		public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo info) {
			// The cast requires the layout's own menu info type, and any other info would throw.
			mTag = ((ContextMenuRelativeLayout.TaggedContextMenuInfo) info).getTag();
		}
	}

	@Test
	public void contextMenuCarriesItsTagAndUiHelpers() {
		MenuActivity activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
		ContextMenuRelativeLayout row = new ContextMenuRelativeLayout(activity);
		activity.setContentView(row);
		// The row must be registered for its menu to reach this activity.
		activity.registerForContextMenu(row);
		row.setContextMenuInfo("workout-42");
		// showContextMenu runs onCreateContextMenu synchronously, so the tag can be read on the
		// next line.
		row.showContextMenu();
		assertEquals("workout-42", activity.mTag);
		assertEquals("android.resource://" + mContext.getPackageName() + "/" + R.drawable.ic_intensity,
				UIUtil.getAndroidResourceUrl(R.drawable.ic_intensity));
		// The test expects no camera under Robolectric's default device.
		assertFalse(CameraUtil.isCameraSupported(mContext));
		assertEquals("example.com/a", UrlUtil.stripScheme("https://example.com/a"));
		// no logcat to run here: no log to send, and no crash
		assertFalse(Log.emailLogFile(activity));
	}
}
