/*
 * Parses a workout-builder JSON object into a workout, the current selections and the option lists
 * to choose from. The constructor reads the nested interval_timer object into a WorkoutObject,
 * then three required integer selections, then three optional arrays. Each array goes through
 * buildFromRailsStringArray, which fills its already created list in place. Every field is final
 * and set once here.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONBackedObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutBuilder extends JSONBackedObject {
	public static final String JSON_ROOT_ELEMENT_NAME = "workout_builder";

    public static final String SELECTED_WORKOUT_LENGTH = "selected_workout_length";
    public static final String SELECTED_WORKOUT_TYPE_ID = "selected_workout_type_id";
    public static final String SELECTED_DIFFICULTY_ID = "selected_difficulty_id";
    
    public static final String WORKOUT_LENGTHS = "workout_lengths";
    public static final String WORKOUT_TYPE_IDS = "workout_type_ids";
    public static final String WORKOUT_TYPE_TITLES = "workout_type_titles";
	
	public final WorkoutObject mWorkout;
 
    public final int mSelectedWorkoutLength;
    public final int mSelectedWorkoutTypeId;
    public final int mSelectedDifficultyId;
    
    public final ArrayList<String> mWorkoutLengths;
    public final ArrayList<String> mWorkoutTypeIds;
    public final ArrayList<String> mWorkoutTypeTitles;

	public WorkoutBuilder(JSONObject json) throws JSONException {
        super(json);
        
        // getJSONObject and getInt throw when a key is missing or has the wrong type, so any of
        // these four lines can abort construction.
        mWorkout = new WorkoutObject(json.getJSONObject("interval_timer"));
        mSelectedWorkoutLength = json.getInt(SELECTED_WORKOUT_LENGTH);
        mSelectedWorkoutTypeId = json.getInt(SELECTED_WORKOUT_TYPE_ID);
        mSelectedDifficultyId = json.getInt(SELECTED_DIFFICULTY_ID);
        
        mWorkoutLengths = new ArrayList<String>();
        buildFromRailsStringArray(json, WORKOUT_LENGTHS, mWorkoutLengths);
        mWorkoutTypeIds = new ArrayList<String>();
        buildFromRailsStringArray(json, WORKOUT_TYPE_IDS, mWorkoutTypeIds);
        mWorkoutTypeTitles = new ArrayList<String>();
        buildFromRailsStringArray(json, WORKOUT_TYPE_TITLES, mWorkoutTypeTitles);
    }

	/**
	 * Builds a string ArrayList given a JSON array in a Rails format
	 * @param json overall json containing the array
	 * @param arrayKey key of the array within the json
	 * @param listToBuild the resultant list to build
	 * @throws JSONException
	 */
	private void buildFromRailsStringArray(JSONObject json, String arrayKey, ArrayList<String> listToBuild) throws JSONException {
		// A missing array leaves the list empty. Each element must be an object with a value
		// entry, whose value is turned into text, so {"value":30} adds "30"; any other element
		// shape throws.
		JSONArray valuesArr = json.optJSONArray(arrayKey);
        if(valuesArr == null) {
        	return;
        }
        for(int i = 0; i < valuesArr.length(); i++) {
        	listToBuild.add(valuesArr.getJSONObject(i).get("value").toString());
        }
	}

    public static final String RAILS_STRING_VALUE = "value";
}
