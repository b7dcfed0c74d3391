/*
 * Builds RemoteViews for custom notification layouts whose title and message text match the
 * platform's own notification style. On first use it inflates a legacy Notification content view
 * filled with two marker strings. It then walks that view tree to find the TextViews showing the
 * markers and copies their color and size into two shared static records, which later calls reuse.
 * Sizes are stored in scaled pixels so they can be passed straight to setTextSize. It also decides
 * from the local hour whether an audible alert is allowed.
 */
package com.ralvodor.lib.utils;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ralvodor.lib.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Utility methods for creating and dealing with notifications
 */
public class NotificationUtil {
    private static final String TAG = NotificationUtil.class.getSimpleName();

    /**
     * Scaled density of the default display, read once by getScaledSize and then kept for the life
     * of the process; null until that first read.
     */
    private static Float sScaledDensity = null;

    /**
     * Create generic custom view for a Notification with the given parameters
     */
    public static RemoteViews createCustomView(Context context, int imgResId, String title, String message) {
        return createCustomView(context, imgResId, title, message, /*hideTime*/false);
    }

    /**
     * Create generic custom view for a Notification with the given parameters
     */
    public static RemoteViews createCustomView(Context context, int imgResId, String title, String message, boolean hideTime) {
        // Must run first so that sTitleInfo and sMessageInfo are non-null before their fields are
        // read below.
        ensureNotificationInfo(context);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification);
        remoteViews.setImageViewResource(R.id.notification_image, imgResId);
        remoteViews.setTextViewText(R.id.notification_title, title);
        remoteViews.setTextColor(R.id.notification_title, sTitleInfo.mColor);
        // TextView.setTextSize(float) takes sp units, which is why the stored sizes are pixel
        // sizes divided by the scaled density.
        remoteViews.setFloat(R.id.notification_title, "setTextSize", sTitleInfo.mSize);

        if (hideTime) {
            remoteViews.setViewVisibility(R.id.notification_time, View.GONE);
        } else {
            // set the time only if it is not hidden
            remoteViews.setViewVisibility(R.id.notification_time, View.VISIBLE);
            // Shows the time at which this view is built.
            remoteViews.setTextViewText(R.id.notification_time, DateUtil.formatTimeOnly(new Date()));
            remoteViews.setTextColor(R.id.notification_time, sMessageInfo.mColor);
            remoteViews.setFloat(R.id.notification_time, "setTextSize", sMessageInfo.mSize);
        }

        remoteViews.setTextViewText(R.id.notification_message, message);
        remoteViews.setTextColor(R.id.notification_message, sMessageInfo.mColor);
        remoteViews.setFloat(R.id.notification_message, "setTextSize", sMessageInfo.mSize);
        return remoteViews;
    }

    /**
     * Create a custom view that holds a progress bar for notifications
     */
    public static RemoteViews createCustomNotifWithProgressView(Context context, int imgResId) {
        // Only colors and sizes are styled here; the title and message text are not set by this
        // method.
        ensureNotificationInfo(context);

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                R.layout.prefetch_notification);
        remoteViews.setImageViewResource(R.id.prefetch_notification_image, imgResId);
        remoteViews.setTextColor(R.id.prefetch_notification_title, sTitleInfo.mColor);
        remoteViews.setFloat(R.id.prefetch_notification_title, "setTextSize", sTitleInfo.mSize);

        remoteViews.setTextColor(R.id.prefetch_notification_message, sMessageInfo.mColor);
        remoteViews.setFloat(R.id.prefetch_notification_message, "setTextSize", sMessageInfo.mSize);
        return remoteViews;
    }

    /**
     * Is it ok to noisily annoy the users at the current time?
     * if not, then we'll quietly notify them, without any sounds etc.
     */
    public static boolean isOkayToMakeNoise() {
        // only make noise from 10:00 through 20:59 local time
        Calendar rightNow = Calendar.getInstance();
        int hour = rightNow.get(Calendar.HOUR_OF_DAY);
        Log.debug(TAG, "local hour for user: " + hour);
        // Both bounds are inclusive, so 20:59 returns true while 21:00 and 9:59 return false.
        return (hour >= 10) && (hour <= 20);
    }

    /**
     * Marker texts put into the platform template so traverseGroup can tell which TextView holds
     * the title and which holds the message.
     */
    private static final String NOTIFICATION_SEARCH_TITLE = "notification_search_title";
    private static final String NOTIFICATION_SEARCH_MESSAGE = "notification_search_message";
    private static TextViewInfo sTitleInfo;
    private static TextViewInfo sMessageInfo;

    /**
     * Mutable so traverseGroup can overwrite the defaults in place once a matching TextView is
     * found.
     */
    private static class TextViewInfo {
        public int mColor;
        public float mSize;

        public TextViewInfo(int color, float size) {
            mColor = color;
            mSize = size;
        }
    }

    @SuppressWarnings("deprecation")
    private static void determineTextViewInfo(Context context) {
        Notification notification = new Notification();
        notification.setLatestEventInfo(context, NOTIFICATION_SEARCH_TITLE, NOTIFICATION_SEARCH_MESSAGE, null);
        // Defaults are assigned before the search, so they remain if no marker is found or the
        // search throws.
        sTitleInfo = new TextViewInfo(Color.WHITE, 14);
        sMessageInfo = new TextViewInfo(Color.LTGRAY, 11);

        // if can't search notification, just return default values
        try {
            LinearLayout holderView = new LinearLayout(context);
            // apply inflates the template built by setLatestEventInfo; if its root is not a
            // ViewGroup, the cast throws and the catch keeps the defaults.
            ViewGroup contentView = (ViewGroup) notification.contentView.apply(context, holderView);
            traverseGroup(context, contentView);
            holderView.removeAllViews();
        } catch (Exception e) {
            // just ignore, we will use default notification info values
            Log.warning(TAG, "exception determining notification info: %s", e.getClass().getSimpleName());
        }
    }

    private static void traverseGroup(Context context, ViewGroup viewGroup) {
        // Depth-first recursive walk over every child; if a marker text appears more than once,
        // the last match visited wins.
        for (int i=0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                String text = textView.getText().toString();

                if (NOTIFICATION_SEARCH_TITLE.equals(text)) {
                    sTitleInfo.mColor = textView.getTextColors().getDefaultColor();
                    // getTextSize returns pixels; for example, 21 px at a scaled density of 1.5 is
                    // stored as 14.
                    sTitleInfo.mSize = getScaledSize(context, textView.getTextSize());
                } else if (NOTIFICATION_SEARCH_MESSAGE.equals(text)) {
                    sMessageInfo.mColor = textView.getTextColors().getDefaultColor();
                    sMessageInfo.mSize = getScaledSize(context, textView.getTextSize());
                }
            } else if (view instanceof ViewGroup)
                traverseGroup(context, (ViewGroup)view);
        }
    }

    private static float getScaledSize(Context context, float textSize) {
        // The density is fetched through the WindowManager only on the first call, and every later
        // call reuses it.
        if (sScaledDensity == null) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            sScaledDensity = displayMetrics.scaledDensity;
        }

        return textSize / sScaledDensity;
    }

    private static void ensureNotificationInfo(Context context) {
        // Once determineTextViewInfo has assigned both records, this check is false, so the view
        // search runs only once.
        if (sTitleInfo == null || sMessageInfo == null) {
            determineTextViewInfo(context);
        }
    }
}
