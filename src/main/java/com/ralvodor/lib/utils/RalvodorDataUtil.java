package com.ralvodor.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvodor.lib.RalvodorApplication;

/**
 * Values stored in the app's shared preferences (named by the app's getSharedPrefsName()).
 */
public class RalvodorDataUtil {

    private static final String PREF_FF_REMINDERS_SCHEDULED = "ff_reminders_scheduled";
    private static final String PREF_FF_REMINDER_DAYS = "ff_reminder_days";
    private static final String PREF_FF_REMINDER_TIME = "ff_reminder_time";

    private RalvodorDataUtil() {
        // not allowed to instantiate
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(RalvodorApplication.getMainApp().getSharedPrefsName(),
                Context.MODE_PRIVATE);
    }

    /** @return the stored boolean for the key, or defaultValue when none is stored */
    public static boolean getBooleanSharedPreference(Context context, String key, boolean defaultValue) {
        return getPrefs(context).getBoolean(key, defaultValue);
    }

    /** Store a boolean under the key. */
    public static void setBooleanSharedPreference(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    /** @return true if the user switched workout reminders on (false until set) */
    public static boolean getFFRemindersScheduled(Context context) {
        return getPrefs(context).getBoolean(PREF_FF_REMINDERS_SCHEDULED, false);
    }

    /** @return the reminder days, one bit a weekday as RemindersUtil encodes them (0 until set) */
    public static int getFFReminderDays(Context context) {
        return getPrefs(context).getInt(PREF_FF_REMINDER_DAYS, 0);
    }

    /** @return the reminder time in minutes since midnight, or defaultTimeInMins when none is stored */
    public static int getFFReminderTime(Context context, int defaultTimeInMins) {
        return getPrefs(context).getInt(PREF_FF_REMINDER_TIME, defaultTimeInMins);
    }

    /**
     * Store the reminder settings together.
     *
     * @param scheduled whether reminders are on
     * @param days the reminder days, one bit a weekday
     * @param timeInMins the time of day in minutes since midnight
     */
    public static void setFFReminders(Context context, boolean scheduled, int days, int timeInMins) {
        getPrefs(context).edit()
                .putBoolean(PREF_FF_REMINDERS_SCHEDULED, scheduled)
                .putInt(PREF_FF_REMINDER_DAYS, days)
                .putInt(PREF_FF_REMINDER_TIME, timeInMins)
                .commit();
    }
}
