/*
 * A list of WorkoutObject items stored under the nesting {"interval_timers": {"timers": [...],
 * "has_more": ...}}. setFieldsFromJson parses that shape and generateJSONObject rebuilds it, so
 * setFieldsFromJson can read the output again.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.SerializableJsonDerivedList;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes a list of Workouts.
 *
 */
public class WorkoutList extends SerializableJsonDerivedList<WorkoutObject> {
	private static final long serialVersionUID = 11815034784540945L;
	
	protected static final String JSON_INTERVAL_TIMERS = "interval_timers";
	protected static final String JSON_WORKOUTS = "timers";
	protected static final String JSON_HAS_MORE = "has_more";

	public WorkoutList() {
		super();
	}
	
	public WorkoutList(JSONObject jsonObj) throws JSONException, ParseException {
		super(jsonObj);
	}
	
	@Override
	protected WorkoutObject createObjectFromJson(JSONObject json) throws JSONException{
		return new WorkoutObject(json);
	}

	@Override
	protected synchronized void setFieldsFromJson(JSONObject json)
			throws JSONException, ParseException {
		// A missing interval_timers, timers or has_more key throws before mHasData is set.
		JSONObject timerListJson = json.getJSONObject(JSON_INTERVAL_TIMERS);
    	JSONArray workouts = timerListJson.getJSONArray(JSON_WORKOUTS);
    	createListFromJsonArray(workouts);

        mHasMore = timerListJson.getBoolean(JSON_HAS_MORE);
        mHasData = true;
	}

	@Override
	public JSONObject generateJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		JSONObject timerListJson = new JSONObject();
		JSONArray workouts = new JSONArray();
		// Items are written in iteration order, each through its own generateJSONObject, and
		// mHasMore is copied so a rebuilt list keeps its paging flag.
		for(WorkoutObject timer: this) {
			workouts.put(timer.generateJSONObject());
		}
    	timerListJson.put(JSON_WORKOUTS, workouts);
        timerListJson.put(JSON_HAS_MORE, this.mHasMore);
        json.put(JSON_INTERVAL_TIMERS, timerListJson);
        return json;
	}
}
