/*
 * Holds a page of WorkoutObject entries from an API response nested as workout_category →
 * interval_timers → {timers: [...], has_more}. setFieldsFromJson descends both wrappers, passes
 * the timers array to the inherited createListFromJsonArray and stores the paging flag, while
 * createObjectFromJson builds one WorkoutObject per element.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.SerializableJsonBackedList;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for representing a list of workouts under a category (retrieved from API)
 */
public class CategoryWorkoutList extends SerializableJsonBackedList<WorkoutObject> {

	private static final long serialVersionUID = -6681672076966889985L;

	private static final String JSON_WORKOUT_CATEGORY = "workout_category";
	protected static final String JSON_INTERVAL_TIMERS = "interval_timers";
	protected static final String JSON_WORKOUTS = "timers";
	protected static final String JSON_HAS_MORE = "has_more";

	public CategoryWorkoutList() {
	}

	public CategoryWorkoutList(JSONObject json) throws JSONException, ParseException {
		super(json);
	}

	@Override
	protected WorkoutObject createObjectFromJson(JSONObject object) throws JSONException {
		return new WorkoutObject(object);
	}

	@Override
	protected synchronized void setFieldsFromJson(JSONObject json) throws JSONException, ParseException {
		// Each getJSONObject, getJSONArray and getBoolean call throws JSONException when its key
		// is absent, so any missing level aborts the parse.
		JSONObject workoutCat = json.getJSONObject(JSON_WORKOUT_CATEGORY);
		JSONObject innerJson = workoutCat.getJSONObject(JSON_INTERVAL_TIMERS);
		JSONArray jsonArray = innerJson.getJSONArray(JSON_WORKOUTS);
		createListFromJsonArray(jsonArray);
		mHasMore = innerJson.getBoolean(JSON_HAS_MORE);
		mHasData = true;
	}

}
