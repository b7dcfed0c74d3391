/*
 * Reads one scheduled workout of a program instance from JSON: its id, day offset from the program
 * start, optional start minute, skipped and completed flags, and its workout overview. Only
 * workout_overview is required. A missing id or offset becomes 0, and missing flags become false.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONBackedObject;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgramInstanceWorkout extends JSONBackedObject {

    public static final String JSON_ROOT_ELEMENT_NAME = "program_instance_workout";

    private static final String ID = "id";
    private static final String DAY_OFFSET = "day_offset";
    private static final String START_MINUTE_IN_DAY = "start_minute_in_day";
    private static final String SKIPPED = "skipped";
    private static final String COMPLETED = "completed";

    public final int mId;
    public final int mDayOffset;
    public final Integer mStartMinuteInDay;
    public final WorkoutOverview mWorkoutOverview;
    public final boolean mSkipped;
    public final boolean mCompleted;

    public ProgramInstanceWorkout(String serviceJson) throws JSONException {
        this(new JSONObject(serviceJson));
    }

    public ProgramInstanceWorkout(JSONObject jo) throws JSONException {
        super(jo);
        mId = jo.optInt(ID, 0);
        mDayOffset = jo.optInt(DAY_OFFSET, 0);
        // Boxed so an absent start minute is null rather than 0. A key present with JSON null
        // reaches getInt and throws.
        mStartMinuteInDay = jo.has(START_MINUTE_IN_DAY) ? jo.getInt(START_MINUTE_IN_DAY) : null;
        mWorkoutOverview = new WorkoutOverview(jo.getJSONObject("workout_overview"));
        mSkipped = jo.optBoolean(SKIPPED, false);
        mCompleted = jo.optBoolean(COMPLETED, false);
    }
}
