package com.ralvodor.lib.utils;

import android.os.Looper;

import com.ralvodor.lib.RalvodorApplication;

/**
 * Thread checks.
 */
public class ThreadUtil {

    private ThreadUtil() {
        // not allowed to instantiate
    }

    /**
     * Check that the caller runs on the main (UI) thread. Like ImageCache.setImage, the check is
     * enforced only in debug builds, where a wrong thread throws IllegalThreadStateException;
     * release builds proceed on any thread.
     */
    public static void assertOnMain() {
        if (RalvodorApplication.getMainApp().debug()
                && Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new IllegalThreadStateException("Must be called from the main thread");
        }
    }
}
