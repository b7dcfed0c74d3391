/*
 * Wraps a workout object parsed from a JSON string in the serializable base type. Parse failures
 * are reported through a log entry and an analytics event rather than an exception.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.SerializableJsonObject;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;

import org.json.JSONException;

public class SerializableWorkoutObject extends SerializableJsonObject {
    private static final String TAG = SerializableWorkoutObject.class.getSimpleName();

    private WorkoutObject mWorkoutObject;
    private boolean mHasData;
	
    /**
     * Starts with no workout; hasData stays false until setDataFromJson runs.
     */
    public SerializableWorkoutObject() {
    	// allow empty population of class
    }
    
	public SerializableWorkoutObject(String jsonString) {
		super(jsonString);
	}

    public WorkoutObject getWorkoutObject() {
        return mWorkoutObject;
    }

	@Override
	protected void setDataFromJson(String json) {
		// Set before parsing, so hasData reports true even when parsing fails and getWorkoutObject
		// then returns null.
		mHasData = true;
        try {
            mWorkoutObject = new WorkoutObject(json);
        } catch (JSONException e) {
            Log.error(TAG, "JSON exception");
            GanUtil.trackEventCategory("errors", "workout#object");
        }
	}

	@Override
	public boolean hasData() {
		return mHasData;
	}
}
