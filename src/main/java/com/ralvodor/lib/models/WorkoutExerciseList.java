/*
 * A list of WorkoutExercise items read from a response shaped like {"workout_exercises":
 * {"exercises": [...], "has_more": true}}.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.SerializableJsonBackedList;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutExerciseList extends SerializableJsonBackedList<WorkoutExercise> {
	private static final long serialVersionUID = 8651046172581127677L;
	
	protected static final String JSON_WORKOUT_EXERCISES = "workout_exercises";
	protected static final String JSON_EXERCISES = "exercises";
	protected static final String JSON_HAS_MORE = "has_more";

	public WorkoutExerciseList() {
		super();
	}
	
	public WorkoutExerciseList(JSONObject json) throws JSONException, ParseException {
		super(json);
	}

	@Override
	protected  WorkoutExercise createObjectFromJson(JSONObject json) throws JSONException {
		// Entries built here are WorkoutExercise objects, whose constructor throws when title is
		// missing.
		return new WorkoutExercise(json);
	}

	@Override
	protected synchronized void setFieldsFromJson(JSONObject json)
			throws JSONException, ParseException {
		// Each get call throws on a missing key, so mHasData is set only after both the array and
		// has_more have been read.
		JSONObject exerciseListJson = json.getJSONObject(JSON_WORKOUT_EXERCISES);
    	JSONArray exercises = exerciseListJson.getJSONArray(JSON_EXERCISES);
    	createListFromJsonArray(exercises);

        mHasMore = exerciseListJson.getBoolean(JSON_HAS_MORE);
        mHasData = true;
	}
}
