package com.ralvodor.fitnessflow.utils;

import android.content.Context;
import android.provider.Settings;

import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.utils.Log;

/* 
 * Class containing environment specific constant values.
 */
public class FFEnvUtil 
{
	private static final String TAG = FFEnvUtil.class.getSimpleName();
	
	private final String mFFFacebookAppID; 

	/**
	 * The app ID is picked once here from connectToProd(), so changing environment later leaves
	 * the singleton's value unchanged.
	 */
	private FFEnvUtil()
	{ 
		if(RalvodorApplication.getMainApp().connectToProd())
			mFFFacebookAppID = "FACEBOOK_APP_ID_PROD";
		else
			mFFFacebookAppID = "FACEBOOK_APP_ID_DEV";
		Log.debug(TAG, "Using facebook APP ID: %s", mFFFacebookAppID);
	}
	
	/** the facebook app ID for the current environment */
	public String getFFFacebookAppID() { return mFFFacebookAppID; }
	
	private static FFEnvUtil sFFEnvUtil = null;
	
	/**
	 * Synchronized so that concurrent first calls build only one instance and the environment is
	 * read only once.
	 */
	public static synchronized FFEnvUtil getInstance() {
		if (sFFEnvUtil == null) {
			sFFEnvUtil = new FFEnvUtil();
		}
		
		return sFFEnvUtil;
	}
	
	/** Get a unique identifier for the device, based on the device's ANDROID_ID setting. */
	public static String getDeviceUniqueIdentifier(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID); 
	}
}
