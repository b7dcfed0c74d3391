/*
 * Wraps two view and thread settings; strict-mode checks are installed only when the main
 * application reports debug mode.
 */
package com.ralvodor.lib.utils;

import android.os.StrictMode;
import android.view.View;

import com.ralvodor.lib.RalvodorApplication;

/**
 * Wrappers for new APIs not part of the support library
 */
public class V9Helper {
    private static final String TAG = V9Helper.class.getSimpleName();

    public static void disableOverScrollMode(View v) {
        v.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static void enableStrictModePolicies() {
        if (RalvodorApplication.getMainApp().debug()) {
            Log.debug(TAG, "Enabling strict-mode policies");
            // Covers only the calling thread; network access there gets logged and a dialog, not a
            // crash.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectNetwork()
                    .penaltyDialog()
                    .penaltyLog()
                    .build());
        }
    }
}
