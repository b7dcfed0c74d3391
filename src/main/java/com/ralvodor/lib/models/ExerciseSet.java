/*
 * Parses a block of exercises repeated a number of times and precomputes totals for it. The
 * constructor reads interval_repetitions (default 1) and the intervals array, builds one Exercise
 * per entry and derives the totals and media flags in a single pass. The getters only return those
 * cached values, and generateJSONObject writes the same two keys back, so parsing its output
 * recomputes them.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONDerivedObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseSet extends JSONDerivedObject {
	/**
	 * The constructor does not check repetitions against this limit.
	 */
	public static final int MAXIMUM_NUM_ROUNDS = 500;
	public static final String INTERVALS = "intervals";
	public static final String INTERVAL_REPETITIONS = "interval_repetitions";

	public final ArrayList<Exercise> mExercises;
	public final int mExerciseSetRepetitions;
	private final boolean mHasPics;
	private final boolean mHasInlineVideos;
	private final int mTotalNumExercises;
	private final int mTotalNumSeconds;

	public ExerciseSet(JSONObject input) throws JSONException {
		this.mExerciseSetRepetitions = input.optInt(INTERVAL_REPETITIONS, 1);
		this.mExercises = new ArrayList<Exercise>();
		boolean hasPics = false;
		boolean hasInlineVideos = false;
		int totalSeconds = 0;

		// intervals is required, so a missing key throws JSONException; an empty array yields zero
		// exercises, zero totals and both media flags false.
		JSONArray exercises = input.getJSONArray(INTERVALS);

		for (int i=0; i<exercises.length(); i++) {
			Exercise exercise = new Exercise(exercises.getJSONObject(i));
			this.mExercises.add(exercise);
			totalSeconds += exercise.getLengthInSeconds();

			if (exercise.hasImages()) {
				hasPics = true;
			}
			if (exercise.hasInlineVideos()) {
				hasInlineVideos = true;
			}
		}
		this.mHasPics = hasPics;
		this.mHasInlineVideos = hasInlineVideos;
		// Totals count repetitions: 3 repetitions of exercises lasting 30 and 60 seconds give 3 ×
		// 2 = 6 exercises and 3 × 90 = 270 seconds.
		this.mTotalNumExercises = this.mExerciseSetRepetitions * this.mExercises.size();
		this.mTotalNumSeconds = this.mExerciseSetRepetitions * totalSeconds;
	}

	/**
	 * Gather all the image url's associated with this exercise set
	 */
	public LinkedHashSet<String> getImageUris() {
		// URLs shared by several exercises appear once, in first-seen order.
		LinkedHashSet<String> imageSet = new LinkedHashSet<String>();
		for (Exercise ex : mExercises) {
			imageSet.addAll(ex.getImageUris());
		}
		return imageSet;
	}

	/**
	 * Ignores repetitions and returns 0 for a set with no exercises.
	 */
	public int getLongestExerciseTime() {
		int rtn = 0;
		for (Exercise e : this.mExercises) {
			if (e.getLengthInSeconds() > rtn) {
				rtn = e.getLengthInSeconds();
			}
		}
		return rtn;
	}

	public int getNumberOfUniqueExercises() {
		return this.mExercises.size();
	}
	
	public int getTotalNumberOfExercises() {
		return this.mTotalNumExercises;
	}
	
	public int getTotalTimeInSeconds() {
		return this.mTotalNumSeconds;
	}

	public boolean hasPics() {
		return this.mHasPics;
	}
	
	public boolean hasInlineVideos() {
		return this.mHasInlineVideos;
	}
	
	public static JSONObject jsonForEmptySet() throws JSONException {
		JSONArray exercises = new JSONArray();
		JSONObject set = new JSONObject();
		set.put(INTERVAL_REPETITIONS, 1);
		set.put(INTERVALS, exercises);
		return set;
	}
	
	@Override
	public JSONObject generateJSONObject() throws JSONException {
		JSONObject set = new JSONObject();
		set.put(INTERVAL_REPETITIONS, mExerciseSetRepetitions);
		JSONArray exercises = new JSONArray();
		for (Exercise exercise : mExercises) {
			exercises.put(exercise.generateJSONObject());
		}
		set.put(INTERVALS, exercises);
		return set;
	}
}
