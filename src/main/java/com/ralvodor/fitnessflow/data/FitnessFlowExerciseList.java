/*
 * Reads a paged exercise response into a list of FitnessFlowExercise and writes it back in the
 * same nested shape. setFieldsFromJson opens the "workout_exercises" wrapper and passes its array
 * to createListFromJsonArray, which builds each entry through createObjectFromJson. It then stores
 * the has_more flag. generateJSONObject rebuilds the same wrapper from the current entries, so its
 * output can be read back by setFieldsFromJson.
 */
package com.ralvodor.fitnessflow.data;

import com.ralvodor.lib.models.abs.SerializableJsonDerivedList;
import com.ralvodor.lib.utils.GanUtil;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitnessFlowExerciseList extends SerializableJsonDerivedList<FitnessFlowExercise> {

	/*
	 *   {
		 *    "workout_exercises": {
		 *    	"has_more": true,
		 *      "exercises": []  
		 *    }
		 *   }   
	 */

	// Parent JSON object that contains the list of exercises and the has_more flag
	private static final String JSON_WORKOUT_EXERCISES = "workout_exercises";

	// JSON param for the content
	private static final String JSON_EXERCISES = "exercises";

	// True if there are more results to be loaded
	protected static final String JSON_HAS_MORE = "has_more";

	/**
	 * Empty public constructor
	 */
	public FitnessFlowExerciseList() {
	}

	/**
	 * Instantiate from JSON object
	 * 
	 * @param input JSON
	 * @throws JSONException
	 * @throws ParseException
	 */
	public FitnessFlowExerciseList(JSONObject input) throws JSONException, ParseException {
		super(input);
	}

	@Override
	protected void setFieldsFromJson(JSONObject input) throws JSONException, ParseException {
		JSONObject workoutExercises = input.getJSONObject(JSON_WORKOUT_EXERCISES);
		JSONArray content = workoutExercises.getJSONArray(JSON_EXERCISES);
		createListFromJsonArray(content);

		// The has_more flag is read after the list is built, and mHasData is set only once both
		// the array and the flag have been read without an exception.
		mHasMore = workoutExercises.getBoolean(JSON_HAS_MORE);
		mHasData = true;
	}

	@Override
	protected synchronized void createListFromJsonArray(JSONArray input) throws JSONException, ParseException {
		// Clearing first means each call replaces the contents instead of appending to the entries
		// from an earlier response.
		clear();
		for (int i = 0; i < input.length(); i++) {
			// Each entry has its own try block, so one bad entry is reported and skipped while the
			// rest still load. For example, three entries where the second has an unparsable video
			// list give a list of two.
			try {
				JSONObject content = input.getJSONObject(i);
				add(createObjectFromJson(content));
			} catch (Exception e) {
				GanUtil.trackEventCategory("other_errors", "sffel_json_error", e.getMessage());
			}
		}
	}

	@Override
	protected FitnessFlowExercise createObjectFromJson(JSONObject input) throws JSONException, ParseException {
		// Passing true makes the exercise constructor throw when the first video URL cannot be
		// parsed, so such entries are dropped by the per-item catch.
		return new FitnessFlowExercise(input, true);
	}

	@Override
	public JSONObject generateJSONObject() throws JSONException {
		JSONObject output = new JSONObject();
		JSONObject wrapper = new JSONObject();
		JSONArray array = new JSONArray();
		for (FitnessFlowExercise exercise : this) {
			array.put(exercise.getJSONObject());
		}
		wrapper.put(JSON_EXERCISES, array);
		wrapper.put(JSON_HAS_MORE, mHasMore);
		// Only the exercises array and has_more are written, nested under the same keys that
		// setFieldsFromJson expects.
		output.put(JSON_WORKOUT_EXERCISES, wrapper);

		return output;
	}

}
