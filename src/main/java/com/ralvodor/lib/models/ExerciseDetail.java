/*
 * Holds one image or video entry of an exercise: optional id, URL, caption and attribution name
 * and URL, plus a MediaType chosen by the caller. Every JSON field is optional on input and
 * omitted on output when null, so generateJSONObject round-trips through the constructor; mType is
 * not written and must be supplied again when parsing.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONDerivedObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents metadata about an individual image and/or video associated with an exercise
 */
public class ExerciseDetail extends JSONDerivedObject {

	public enum MediaType {
		IMAGE,
		VIDEO
	}
	
	private static final String CAPTION = "caption";
	private static final String SOURCE_URL = "source_url";
	private static final String SOURCE_NAME = "source_name";
	private static final String URL = "url";
	private static final String ID = "id";

	// estimated average kb for one of our image files
	private final static int ESTIMATED_IMAGE_KB = 30;

	public final MediaType mType;
	private final Integer mId;
	private final String mUrl;
	private final String mCaption;
	private final String mAttributionName;
	private final String mAttributionUrl;

	public ExerciseDetail(JSONObject input, MediaType type) throws JSONException {
		this.mType = type;
		// isNull is true for both a missing key and JSON null, mapping either to null; a present
		// but non-numeric id still makes getInt throw JSONException.
		this.mId = input.isNull(ID) ? null : input.getInt(ID);
		this.mUrl = input.isNull(URL) ? null : input.getString(URL);
		this.mCaption = input.isNull(CAPTION) ? null : input.getString(CAPTION);
		this.mAttributionName = input.isNull(SOURCE_NAME) ? null : input.getString(SOURCE_NAME);
		this.mAttributionUrl = input.isNull(SOURCE_URL) ? null : input.getString(SOURCE_URL);
	}

	public String getUrl() {
		return this.mUrl;
	}

	public String getCaption() {
		return this.mCaption;
	}

	/**
	 * Estimate the number of bytes an individual image in this workout consumes
	 */
	public static int estimatedWorkoutImageSizeInBytes() {
		// The 30 KB estimate times 1000 gives 30000 bytes, counting in decimal kilobytes.
		return ESTIMATED_IMAGE_KB * 1000;
	}

	@Override
	public JSONObject generateJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		if (mId != null) {
			json.put(ID, mId);
		}
		if (mUrl != null) {
			json.put(URL, mUrl);
		}
		if (mCaption != null) {
			json.put(CAPTION, mCaption);
		}
		if (mAttributionName != null) {
			json.put(SOURCE_NAME, mAttributionName);
		}
		if (mAttributionUrl != null) {
			json.put(SOURCE_URL, mAttributionUrl);
		}
		return json;
	}
}
