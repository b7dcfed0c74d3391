/*
 * Reports camera support only when two checks pass: the device declares the camera feature, and at
 * least one activity resolves an image capture intent.
 */
package com.ralvodor.lib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import java.util.List;

public class CameraUtil {
	private CameraUtil() {}; // don't allow any instances of this class to be created

	public static boolean isCameraSupported(Context context) {
		return isCameraAvailableOnDevice(context) && isCameraIntentAvailable(context);
	}
	
    private static boolean isCameraAvailableOnDevice(Context context) {
    	return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    private static boolean isCameraIntentAvailable(Context context) {
    	PackageManager packageManager = context.getPackageManager();
    	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// MATCH_DEFAULT_ONLY limits the query to activities that a plain startActivity of this
    	// intent could launch. An empty list makes the method return false.
    	List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    	return list.size() > 0;    	
    }    
}
