/*
 * Parses one exercise from JSON: a required title, an optional description, and three optional
 * arrays that become lists of images, videos and inline videos. The base class keeps the raw JSON,
 * and the getJSON methods read it back under the same keys the constructor uses.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONBackedObject;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutExercise extends JSONBackedObject {
	public static final String TITLE = "title";
	public static final String DESCRIPTION = "description";
	private static final String EXERCISE_IMAGES = "exercise_images";
	private static final String EXERCISE_VIDEOS = "exercise_videos";
	private static final String INLINE_VIDEOS = "inline_videos";

	public final String mTitle;
	public final String mDescription;
	public final ArrayList<ExerciseDetail> mImages;
	public final ArrayList<ExerciseDetail> mVideos;
	public final ArrayList<InlineVideo> mInlineVideos;

	public WorkoutExercise(JSONObject json) throws JSONException {
		super(json);
		mTitle = json.getString(TITLE);
		// isNull is true both for a missing key and for an explicit JSON null, so either one
		// leaves mDescription null rather than an empty string.
		mDescription = json.isNull(DESCRIPTION) ? null : json.optString(DESCRIPTION);
		
		mImages = new ArrayList<ExerciseDetail>();
		// Each array is optional, but when it is present every element must be a JSON object, or
		// getJSONObject throws and construction fails.
		JSONArray img_arr = json.optJSONArray(EXERCISE_IMAGES);
		if(img_arr != null) {
			for(int i = 0; i < img_arr.length(); i++) {
				ExerciseDetail ed = new ExerciseDetail(img_arr.getJSONObject(i), ExerciseDetail.MediaType.IMAGE);
				mImages.add(ed);
			}
		}
		
		mVideos = new ArrayList<ExerciseDetail>();
		JSONArray vid_arr = json.optJSONArray(EXERCISE_VIDEOS);
		if(vid_arr != null) {
			for(int i = 0; i < vid_arr.length(); i++) {
				ExerciseDetail ed = new ExerciseDetail(vid_arr.getJSONObject(i), ExerciseDetail.MediaType.VIDEO);
				mVideos.add(ed);
			}
		}
		
		mInlineVideos = new ArrayList<InlineVideo>();
		JSONArray inline_vid_arr = json.optJSONArray(INLINE_VIDEOS);
		if(inline_vid_arr != null) {
			for(int i = 0; i < inline_vid_arr.length(); i++) {
				InlineVideo iv = new InlineVideo(inline_vid_arr.getJSONObject(i));
				mInlineVideos.add(iv);
			}
		}
	}
	
	public boolean hasInlineVideos() {
		return false;
	}
	
	public boolean hasPics() {
		return mImages.size() > 0;
	}
	
	public JSONArray getJSONImages() {
		// Reads from the backing JSON, not from mImages, and returns a new empty array when the
		// key is absent, so callers never get null.
		JSONArray imgs = this.getJSONObject().optJSONArray(EXERCISE_IMAGES);
		return imgs == null ? new JSONArray() : imgs;
	}
	
	public JSONArray getJSONVideos() {
		JSONArray vids = this.getJSONObject().optJSONArray(EXERCISE_VIDEOS);
		return vids == null ? new JSONArray() : vids;
	}
	
	public JSONArray getJSONInlineVideos() {
		JSONArray vids = this.getJSONObject().optJSONArray(INLINE_VIDEOS);
		return vids == null ? new JSONArray() : vids;
	}

}
