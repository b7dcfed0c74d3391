package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONBackedObject;

import org.json.JSONException;
import org.json.JSONObject;

/** Object representing an overview of a workout */
public class WorkoutOverview extends JSONBackedObject {
	
	public static final String JSON_ROOT_ELEMENT_NAME = "workout_overview";
	
	private static final String TOTAL_SECONDS = "total_seconds";
	private static final String DIFFICULTY_ID = "difficulty_id";
	private static final String LIKES_COUNT = "likes_count";
	private static final String TITLE = "title";
	private static final String THUMBNAIL_URL = "thumbnail_url";
	private static final String ID = "id";
	
	/** Total time to play the workout in seconds */
	public final int mTotalSeconds;
	
	/** From 1-3 indicating difficulty from casual to intense */
	public final int mDifficultyId;
	
	/** Number of users who have liked the workout */
	public final int mLikesCount;
	
	/** Title describing the workout */
	public final String mTitle;
	
	/** Url of a thumbnail image representing the workout */
	public final String mThumbnailUrl;

	/** The back-end workout record id - 0 if no id is given */
	public final int mId;
	
	public WorkoutOverview(String json) throws JSONException {
		this(new JSONObject(json));
	}
	
	public WorkoutOverview(JSONObject json) throws JSONException {
		super(json);
		
		// Only title is required. Missing numbers become 0, so a missing difficulty_id shows an
		// empty label and the generic icon.
		mId = json.optInt(ID, 0);
		
		mTotalSeconds = json.optInt(TOTAL_SECONDS);
		mDifficultyId = json.optInt(DIFFICULTY_ID);
		mLikesCount = json.optInt(LIKES_COUNT);
		mTitle = json.getString(TITLE);
		// Null both when the key is missing and when it holds JSON null.
		mThumbnailUrl = json.isNull(THUMBNAIL_URL) ? null : json.optString(THUMBNAIL_URL);
	}
	
	public CharSequence getDifficultyAsString() {
		return WorkoutObject.getDifficultyAsString(mDifficultyId, false);
	}
	
	public int getDifficultyIconResourceId() {
		return WorkoutObject.getDifficultyIconResourceId(mDifficultyId);
	}
	
	public CharSequence getTimeAsString() {
		return WorkoutObject.getTimeAsString(mTotalSeconds);
	}
}
