package com.ralvodor.lib.utils;

import android.app.Activity;
import android.view.SurfaceView;

/**
 * Wrappers for new APIs not part of the support library
 */
public class V5Helper {
    /**
     * The platform applies this only right after startActivity or finish.
     */
    public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
        activity.overridePendingTransition(enterAnim, exitAnim);
    }

    /**
     * This must be set before the surface view is attached to its window.
     */
    public static void setZOrderMediaOverlay(SurfaceView surfaceView, boolean mediaOverlay) {
        surfaceView.setZOrderMediaOverlay(mediaOverlay);
    }
}
