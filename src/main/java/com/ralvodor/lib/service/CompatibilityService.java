package com.ralvodor.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

/**
 * Base service: every start command goes to handleStartCommand, the last start id is kept for
 * stopSelfResult, and the service stays started (START_STICKY, so the intent may be null when
 * the system restarts it).
 */
public abstract class CompatibilityService extends Service {

    private int mStartId;

    /**
     * @param intent the start intent, null when the system restarts the service
     */
    protected abstract void handleStartCommand(Intent intent, int startId);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mStartId = startId;
        handleStartCommand(intent, startId);
        return START_STICKY;
    }

    /** the start id of the last start command */
    protected int getStartId() {
        return mStartId;
    }

    /** Puts the service in the foreground with the given ongoing notification. */
    protected void startForegroundCompat(int id, Notification notification) {
        startForeground(id, notification);
    }

    /** Takes the service out of the foreground and removes its notification. */
    protected void stopForegroundCompat(int id) {
        stopForeground(true);
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(id);
        }
    }
}
