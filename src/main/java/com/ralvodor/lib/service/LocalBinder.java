package com.ralvodor.lib.service;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in the same process, giving them the service object itself. It holds
 * the service weakly so a client keeping the binder does not keep a destroyed service.
 */
public class LocalBinder<S> extends Binder {

    private final WeakReference<S> mService;

    public LocalBinder(S service) {
        mService = new WeakReference<S>(service);
    }

    /** the service, or null once it has been collected */
    public S getService() {
        return mService.get();
    }
}
