package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONBackedObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class defining a program template workout  
 *
 */
public class ProgramTemplateWorkout extends JSONBackedObject {
	
	private static final String ID = "id";
	private static final String DAY_OFFSET = "day_offset";
	private static final String START_MINUTE_IN_DAY = "start_minute_in_day";

	public final int mId;
	public final int mDayOffset;
	/**
	 * Mutable working copy of mDayOffset, starting equal to it. mDayOffset itself never changes.
	 */
	public int mDayOffsetTemp;
	public final Integer mStartMinuteInDay; // may be null
	public final WorkoutOverview mWorkoutOverview;
	
	public ProgramTemplateWorkout(JSONObject inputJson) throws JSONException {
		super(inputJson);
		
		mId = inputJson.getInt(ID);
		mDayOffset = inputJson.getInt(DAY_OFFSET);
		mDayOffsetTemp = mDayOffset;

        // isNull() is true for an absent key and for a JSON null, so both leave no start time.
        mStartMinuteInDay = !inputJson.isNull(START_MINUTE_IN_DAY) ?
                inputJson.optInt(START_MINUTE_IN_DAY) : null;

		// workout_overview is required, and getJSONObject throws when it is missing.
		JSONObject workoutJson = inputJson.getJSONObject("workout_overview");
		mWorkoutOverview = new WorkoutOverview(workoutJson);
	}
}
