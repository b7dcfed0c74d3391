package com.ralvodor.lib.utils;

import com.ralvodor.lib.Constants;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class TimeUtil {
    private static final String TAG = TimeZone.class.getSimpleName();

    /**
     * Return a time in milli-seconds - use to measure periods, not absolute time of day
     *
     * @return ms seconds time elapsed from arbitrary starting time
     */
    public static long msTime() {
        // Divides nanoTime down to milliseconds, dropping the remainder. The value is monotonic
        // and unrelated to wall-clock time, so only differences between two calls mean anything.
        return System.nanoTime() / Constants.NANOSECONDS_PER_MS;
    }

    /**
     * Add the current timezone offset, in minutes, in a JSON object with key
     * "time_zone_offset_minutes".
     *
     * @param request request to add the time zone offset to
     */
    public static void addTimeZoneParameter(JSONObject request) {
        // The offset is stored as a string, not a number. On a JSONException the request is left
        // without the key and the error is only logged.
        try {
            request.put("time_zone_offset_minutes", String.valueOf(getTimeZoneOffsetInMinutes()));
        } catch (JSONException e) {
            Log.debug(TAG, "JSONException adding time zone offeset");
        }
    }

    /**
     * Return a time including hours and minutes representing the specified
     * hour and minutes localized to the time format of the local locale.
     *
     * @param hourOfDay hour value, in 0-23 range
     * @param minuteInHour minute value, in 0-59 range
     * @return representation of the time
     */
    public static String getFullTimeString(int hourOfDay, int minuteInHour) {
        // Only the hour and minute are replaced. The date and seconds stay at the current moment,
        // but only the time part is formatted.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minuteInHour);
        return DateUtil.formatTimeOnly(cal.getTime());
    }

    /**
     * Display a number of seconds as a minutes:seconds string
     *
     * @param totalSeconds number of seconds to display
     * @return the formatted string
     */
    public static String getFormattedTimeString(final int totalSeconds) {
        // For example, 125 gives "2:05". Minutes are not wrapped into hours, so 3725 gives
        // "62:05". Locale.US keeps ASCII digits in every locale.
        int minutes = totalSeconds / Constants.SECONDS_PER_MINUTE;
        int seconds = totalSeconds % Constants.SECONDS_PER_MINUTE;
        return String.format(Locale.US, "%01d:%02d", minutes, seconds);
    }

    /**
     * Return the time zone offset in minutes
     *
     * @return minutes of time zone offset from GMT
     */
    public static int getTimeZoneOffsetInMinutes() {
        // The offset at this moment, daylight saving included. For example, GMT-5 gives
        // -18000000 ms, then -18000 s, then -300; the same zone in daylight saving gives -240.
        int timeZoneOffsetInSeconds = TimeZone.getDefault().getOffset(System.currentTimeMillis())/Constants.MS_PER_SECOND;
        return (timeZoneOffsetInSeconds/Constants.SECONDS_PER_MINUTE);
    }

}
