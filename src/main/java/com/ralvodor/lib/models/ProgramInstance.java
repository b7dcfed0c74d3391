/*
 * Holds one user's run of a program, parsed from JSON into final fields: the user, the template,
 * and the list of scheduled workouts. Schedule methods add a workout's day offset to the start
 * date, and progress methods scan the workout list in its JSON order. Several methods need a
 * non-empty list, a pending workout or a parsed start date, and throw otherwise. The remaining
 * methods build web links and share parameters from the id and the template.
 */
package com.ralvodor.lib.models;

import android.content.Context;
import android.os.Bundle;

import com.ralvodor.lib.Constants;
import com.ralvodor.lib.R;
import com.ralvodor.lib.models.abs.JSONBackedObject;
import com.ralvodor.lib.sharing.ShareProgramState;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.EnvUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.ProgramUtil;
import com.ralvodor.lib.utils.StringUtil;
import com.ralvodor.lib.utils.TimeUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgramInstance extends JSONBackedObject {

    private static final String TAG = ProgramInstance.class.getSimpleName();

    public static final String JSON_ROOT_ELEMENT_NAME = "program_instance";

    private static final String START_DATE = "start_date";
    private static final String ID = "id";
    private static final String COMPLETED = "completed";
    private static final String DEVICE_NOTIFS_ENABLED = "device_notifs_enabled";
    private static final String WORKOUT_START_MINUTE_OF_DAY = "workout_start_minute_of_day";
    private static final String USER = "user";
    private static final String PROGRAM_TEMPLATE = "program_template";
    private static final String PROGRAM_INSTANCE_WORKOUTS = "program_instance_workouts";
    public static final String LIKES_COUNT = "likes_count";
    private static final String ALARM_ONE_MINUTE_OFFSET = "alarm_one_minute_offset";
    private static final String ALARM_TWO_MINUTE_OFFSET = "alarm_two_minute_offset";

    public final int mId;
    public final boolean mCompleted;
    public final User mUser;
    public final ProgramTemplate mProgramTemplate;
    public final ArrayList<ProgramInstanceWorkout> mProgramInstanceWorkouts;
    public final Date mStartDate;
    public final int mLikesCount;
    public final boolean mDeviceNotificationsEnabled;
    public final int mWorkoutStartMinuteOfDay;
    /**
     * Boxed so an absent offset stays null instead of reading as 0.
     */
    public final Integer mAlarmOneOffsetInMinutes;
    public final Integer mAlarmTwoOffsetInMinutes;

    public ProgramInstance(String serviceJson) throws JSONException {
        this(new JSONObject(serviceJson));
    }

    /**
     * Only user, program_template and device_notifs_enabled are required, and each throws
     * JSONException when missing. Otherwise id and likes default to 0, completed to false, the
     * minute of day to 0, and an absent workout array gives an empty list.
     */
    public ProgramInstance(JSONObject jo) throws JSONException {
        super(jo);

        mId = jo.optInt(ID, 0);
        mCompleted = jo.optBoolean(COMPLETED, false);
        mLikesCount = jo.optInt(LIKES_COUNT);
        mUser = new User(jo.getJSONObject(USER));
        mProgramTemplate = new ProgramTemplate(jo.getJSONObject(PROGRAM_TEMPLATE));
        mProgramInstanceWorkouts = new ArrayList<ProgramInstanceWorkout>();
        JSONArray programInstanceWorkoutsJSON = jo.optJSONArray(PROGRAM_INSTANCE_WORKOUTS);
        if (programInstanceWorkoutsJSON != null) {
            for (int it = 0; it < programInstanceWorkoutsJSON.length(); it++) {
                mProgramInstanceWorkouts.add(new ProgramInstanceWorkout(programInstanceWorkoutsJSON.getJSONObject(it)));
            }
        }
        mStartDate = parseStartDate(jo);
        mWorkoutStartMinuteOfDay = jo.optInt(WORKOUT_START_MINUTE_OF_DAY);
        mDeviceNotificationsEnabled = jo.getBoolean(DEVICE_NOTIFS_ENABLED);
        // has() separates an absent key (null) from a present one. A key present with JSON null
        // still reaches getInt, which throws.
        mAlarmOneOffsetInMinutes = jo.has(ALARM_ONE_MINUTE_OFFSET) ? jo.getInt(ALARM_ONE_MINUTE_OFFSET) : null;
        mAlarmTwoOffsetInMinutes = jo.has(ALARM_TWO_MINUTE_OFFSET) ? jo.getInt(ALARM_TWO_MINUTE_OFFSET) : null;
    }

    /**
     * A ParseException is logged and gives null. The calendar and completion-date methods then
     * fail on Calendar.setTime.
     */
    private Date parseStartDate(JSONObject jo) {
        try {
            return DateUtil.parseJSONTimestamp(jo.optString(START_DATE));
        } catch (ParseException e) {
            Log.warning(TAG, "Parsing Exception: %s", e.getMessage());
        }
        return null;
    }

    /**
     * Integer division by Constants.MINUTES_PER_HOUR. The next method returns the remainder, and
     * together they split the stored minute of day.
     */
    public int getWorkoutStartHourOfDay() {
        return mWorkoutStartMinuteOfDay/Constants.MINUTES_PER_HOUR;
    }

    public int getWorkoutStartMinuteInHourOfDay() {
        return mWorkoutStartMinuteOfDay % Constants.MINUTES_PER_HOUR;
    }

    /**
     * Offsets ending at 27 give 28 days, counting day 0. Reads the last element by position, so an
     * empty list throws IndexOutOfBoundsException.
     */
    public int getTotalNumberOfDays() {
        // day offset of the last workout
        ProgramInstanceWorkout lastWorkout = mProgramInstanceWorkouts.get(mProgramInstanceWorkouts.size() - 1);
        return lastWorkout.mDayOffset + 1;
    }

    /**
     * Returns the first entry in list order that is neither completed nor skipped. Returns null
     * once every workout is done, and callers below then throw NullPointerException.
     */
    public ProgramInstanceWorkout getNextProgramWorkout() {
        for (ProgramInstanceWorkout piw : mProgramInstanceWorkouts) {
            if (!piw.mCompleted && !piw.mSkipped) {
                return piw;
            }
        }
        return null;
    }

    /**
     * Start date plus the pending workout's day offset, on a Locale.US calendar. Needs both a
     * pending workout and a non-null start date.
     */
    public Calendar getNextProgramWorkoutCalendar() {
        Calendar programStartDate = Calendar.getInstance(Locale.US);
        programStartDate.setTime(mStartDate);
        programStartDate.add(Calendar.DAY_OF_YEAR, getNextProgramWorkout().mDayOffset);
        return programStartDate;
    }

    private ProgramInstanceWorkout getLastProgramWorkout() {
        return mProgramInstanceWorkouts.get(mProgramInstanceWorkouts.size() - 1);
    }

    public Calendar getLastProgramWorkoutCalendar() {
        Calendar programCompletionDate = Calendar.getInstance(Locale.US);
        programCompletionDate.setTime(mStartDate);
        programCompletionDate.add(Calendar.DAY_OF_YEAR, getLastProgramWorkout().mDayOffset);
        return programCompletionDate;
    }

    /**
     * Status is decided per workout by ProgramUtil; the scan stops at the first MISSED.
     */
    public boolean hasMissedWorkout() {
        for (ProgramInstanceWorkout piw : mProgramInstanceWorkouts) {
            if (ProgramUtil.getWorkoutInstanceStatus(this, piw) == ProgramUtil.WorkoutInstanceStatus.MISSED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts workouts that are either skipped or completed.
     */
    public int getNumWorkoutsSkippedOrCompleted() {
        int ret = 0;
        for (ProgramInstanceWorkout piw : mProgramInstanceWorkouts) {
            if (piw.mCompleted || piw.mSkipped) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * Adds the full day count, not the last offset, so offsets ending at 27 land 28 days after the
     * start, one day past the last workout. Uses the default-locale calendar.
     */
    public Date getCompletionDate() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(mStartDate);
        cal.add(Calendar.DAY_OF_YEAR, getTotalNumberOfDays());
        return cal.getTime();
    }

    /**
     * Only adjacent entries with equal offsets merge: offsets 0,0,1 give {0:[a,b], 1:[c]}. If an
     * offset reappears after a different one, it opens a new group, and put later replaces the
     * earlier group for that key.
     */
    public Map<Integer, List<WorkoutOverview>> getWorkoutsByDay() {
        ArrayList<Integer> dayOffsets = new ArrayList<Integer>();
        ArrayList<ArrayList<WorkoutOverview>> workoutsByDay = new ArrayList<ArrayList<WorkoutOverview>>();
        // The -1 start means the first workout opens a group at any offset other than -1.
        int lastDayOffset = -1;
        for(ProgramInstanceWorkout piw : mProgramInstanceWorkouts) {
            int dayOffset = piw.mDayOffset;
            if (dayOffset == lastDayOffset) {
                // add another workout to the same day
                workoutsByDay.get(workoutsByDay.size() - 1).add(piw.mWorkoutOverview);
                continue;
            } else {
                // we are encountering a new day
                dayOffsets.add(dayOffset);

                ArrayList<WorkoutOverview> dayWorkouts = new ArrayList<WorkoutOverview>();
                dayWorkouts.add(piw.mWorkoutOverview);
                workoutsByDay.add(dayWorkouts);
                lastDayOffset = dayOffset;
            }
        }

        // The parallel lists share indexes, so entry it pairs dayOffsets[it] with
        // workoutsByDay[it]. HashMap keeps no day order.
        HashMap<Integer, List<WorkoutOverview>> daysToWorkouts = new HashMap<Integer, List<WorkoutOverview>>(dayOffsets.size());

        for (int it = 0; it < dayOffsets.size(); it++) {
            daysToWorkouts.put(dayOffsets.get(it), workoutsByDay.get(it));
        }

        return daysToWorkouts;
    }

    public String shortUrl() {
        String webId = String.valueOf(mId);
        // The string resource is a format pattern whose single argument is the instance id.
        String webUrl = EnvUtil.getInstance().getAbsoluteShortURL(R.string.url_short_url_program_instance_page);
        return String.format(webUrl, webId);
    }

    public String webUrl(String src) {
        String webId = String.valueOf(mId);
        // A null or empty source uses the pattern with only the id; otherwise a second pattern
        // takes the id and then the source.
        if (StringUtil.isNullOrEmpty(src)) {
            String webUrl = EnvUtil.getInstance().getAbsoluteURL(R.string.uri_rel_program_instance_web_page);
            return String.format(webUrl, webId);
        } else {
            String webUrl = EnvUtil.getInstance().getAbsoluteURL(R.string.url_rel_program_instance_web_page_with_source);
            return String.format(webUrl, webId, src);
        }
    }

    /**
     * Fills postParams with picture, link, name, description, properties and actions. The picture
     * falls back to a default thumbnail URL when the template has none.
     */
    public void setFacebookPostParams(ShareProgramState shareState, Bundle postParams, String downloadLink) {
        // build required params
        String pictureLink;
        if (StringUtil.isNullOrEmpty(mProgramTemplate.mThumbnailUrl)) {
            EnvUtil env = EnvUtil.getInstance();
            pictureLink = env.getAbsoluteURL(R.string.url_default_program_thumbnail);
        } else {
            pictureLink = mProgramTemplate.mThumbnailUrl;
        }
        postParams.putString("picture", pictureLink);
        postParams.putString("link", this.shortUrl());
        postParams.putString("name", mProgramTemplate.mName);

        // build description
        postParams.putString("description", shareState.getShareFacebookDescription());

        // build properties
        Map<String, String> properties = new HashMap<String, String>();
        properties.put("Duration", mProgramTemplate.getDurationAsString(false));
        properties.put("Workouts", mProgramTemplate.getNumWorkoutsString());
        properties.put("Difficulty", mProgramTemplate.getDifficultyAsString(false));
        // Bundle values are strings here, so the property and action maps are stored as serialized
        // JSON objects.
        postParams.putString("properties", new JSONObject(properties).toString());

        // build action (Download)
        Map<String, String> downloadAction = new HashMap<String, String>();
        downloadAction.put("name", "Download");
        downloadAction.put("link", downloadLink);
        postParams.putString("actions", new JSONObject(downloadAction).toString());
    }

    public String getDurationAsString(){
        return mProgramTemplate.getDurationAsString(false);
    }

    /**
     * The relative day name for the pending workout and the stored start time fill a localized
     * format string. Throws when no workout is pending.
     */
    public String getScheduledWorkoutTime(Context c) {
        String date = DateUtil.getRelativeDayName(c, mStartDate, getNextProgramWorkout().mDayOffset, true);
        String time = TimeUtil.getFullTimeString(getWorkoutStartHourOfDay(), getWorkoutStartMinuteInHourOfDay());

        return String.format(c.getString(R.string.next_workout_scheduled_at), date, time);
    }

    public String getNextWorkoutDate(Context context) {
        return DateUtil.getRelativeDayName(context, mStartDate, getNextProgramWorkout().mDayOffset, true);
    }

    /**
     * Needs a pending workout, because the null from getNextProgramWorkout is passed straight to
     * ProgramUtil.getWorkoutDay.
     */
    public boolean isNextWorkoutToday() {
        return ProgramUtil.getWorkoutDay(this, getNextProgramWorkout()) == ProgramUtil.Day.TODAY;
    }
}
