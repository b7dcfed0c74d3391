/*
 * Requests and abandons audio focus through AudioManager methods looked up by reflection, so the
 * class still works where those methods are absent. The constructor resolves both Method objects.
 * Any method not found leaves its field null, and the matching public call then does nothing. A
 * request is also skipped unless the audio ducking preference is on. Both calls pass the same
 * listener instance, so an abandon releases the focus that a request took.
 */
package com.ralvodor.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import com.ralvodor.lib.R;
import com.ralvodor.lib.RalvodorApplication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Class for handling (request, abandon) audio focus.  This gets complicated because the Android APIs available will vary depending
 * on what Android version is running.  In older Android API's, the methods for requesting and abandoning audio focus are not present */
public class AudioFocusWrapper {

	private static final String TAG = AudioFocusWrapper.class.getSimpleName();

	private final Context mContext;
	private final AudioManager mAudioManager;
	private Method mRequestAudioFocusMethod;
	private Method mAbandonAudioFocusMethod;
	/**
	 * Ignores every focus change. It is one shared instance because AudioManager matches focus
	 * holders by listener, so abandon must pass the same object that request passed.
	 */
	final private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
		// do nothing - let the focus methods silently fail if not available
		@Override
		public void onAudioFocusChange(int focusChange) {}		
	};
	
	public AudioFocusWrapper(Context context) {
		mContext = context;
		mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		// The abandon lookup runs first. If it throws, the request lookup is never reached and
		// this stays null, so no request is made without a matching way to abandon.
		mRequestAudioFocusMethod = null;
		try {
			mAbandonAudioFocusMethod = AudioManager.class.getMethod("abandonAudioFocus", AudioManager.OnAudioFocusChangeListener.class);
			mRequestAudioFocusMethod = AudioManager.class.getMethod("requestAudioFocus", AudioManager.OnAudioFocusChangeListener.class,
					int.class, int.class);
			Log.info(TAG, "AudioFocus events are available");
		} catch (SecurityException e) {
			Log.info(TAG, "AudioFocus events are NOT available");
		} catch (NoSuchMethodException e) {
			Log.info(TAG, "AudioFocus events are NOT available");
		}			
	}
	
	public void abandonAudioFocus() {
		if (mAbandonAudioFocusMethod != null) {
			Object[] args = new Object[] {
					mOnAudioFocusChangeListener
			};
			try {
				mAbandonAudioFocusMethod.invoke(mAudioManager, args);
			} catch (IllegalArgumentException e) {
				Log.warning(TAG, "Could not invoke abandonAudioFocus", e);
			} catch (IllegalAccessException e) {
				Log.warning(TAG, "Could not invoke abandonAudioFocus", e);
			} catch (InvocationTargetException e) {
				Log.warning(TAG, "Could not invoke abandonAudioFocus", e);
			}			
		}
	}
	
	public void requestAudioFocus() {
		if (shouldNotRequestFocus()) {
			return;
		}
		if (mRequestAudioFocusMethod != null) {
			// The arguments are the shared listener, the app's audio stream id, and transient
			// focus that lets other audio lower its volume rather than stop.
			Object[] args = new Object[] {
					mOnAudioFocusChangeListener,
					RalvodorApplication.getMainApp().getAudioStreamId(),
					AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
			};
			
			try {
				// The grant result returned by the call is discarded. A failure is only logged and
				// never rethrown to the caller.
				mRequestAudioFocusMethod.invoke(mAudioManager, args);
			} catch (IllegalArgumentException e) {
				Log.warning(TAG, "Could not invoke requestAudioFocus", e);
			} catch (IllegalAccessException e) {
				Log.warning(TAG, "Could not invoke requestAudioFocus", e);
			} catch (InvocationTargetException e) {
				Log.warning(TAG, "Could not invoke requestAudioFocus", e);
			}
		}
	}

    private boolean shouldNotRequestFocus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String useAudioDucking = mContext.getString(R.string.settings_key_use_audio_ducking);
        // A missing preference reads as false, so focus is requested only after the ducking
        // setting has been turned on.
        return !prefs.getBoolean(useAudioDucking, false);
    }
}
