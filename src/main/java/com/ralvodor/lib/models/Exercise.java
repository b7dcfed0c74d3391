/*
 * Models one timed interval of a workout: its length in seconds, a title, optional details and
 * three optional media lists (images, videos, inline videos) parsed from JSON. The constructor
 * builds ExerciseDetail and InlineVideo children, and the getters, counters and getJSON* methods
 * read those lists back. generateJSONObject writes the same keys the constructor reads, so an
 * Exercise can be rebuilt from its own output. The static jsonForExercise and jsonForNewExercise
 * helpers build input JSON in that format without creating an instance.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONDerivedObject;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an exercise (set, rep, etc) object as retrieved from API in JSON format
 */
public class Exercise extends JSONDerivedObject {

	private static final String TAG = Exercise.class.getSimpleName();

	/**
	 * Bounds in seconds; the maximum is 5 × 60 × 60 = 18000, five hours. The constructor does not
	 * check either bound.
	 */
	public static final int MINIMUM_EXERCISE_SECONDS = 5;
	public static final int MAXIMUM_EXERCISE_SECONDS = 5 * 60 * 60;
	
	public static final String TITLE = "title";
	public static final String DETAILS = "details";
	public static final String SECONDS = "seconds";
	private static final String EXERCISE_IMAGES = "exercise_images";
	private static final String EXERCISE_VIDEOS = "exercise_videos";
	private static final String INLINE_VIDEOS = "inline_videos";

	/**
	 * Each media list is null when its key is absent or not an array, and empty when the JSON
	 * array is empty; the counters and has* methods below treat both as no media.
	 */
	private final int mSeconds;
	private final String mTitle;
	private final String mDetails;
	private final ArrayList<ExerciseDetail> mImages;
	private final ArrayList<ExerciseDetail> mVideos;
	private final ArrayList<InlineVideo> mInlineVideos;
	
	public Exercise(String json) throws JSONException {
		this(new JSONObject(json));
	}

	public Exercise(JSONObject input) throws JSONException {
		super();
		// seconds and title are required, since getInt and getString throw JSONException when the
		// key is missing; details becomes null when absent or JSON null.
		this.mSeconds = input.getInt(SECONDS);
		this.mTitle = input.getString(TITLE);
		this.mDetails = input.isNull(DETAILS) ? null : input.getString(DETAILS);
		
		JSONArray images = input.optJSONArray(EXERCISE_IMAGES);
		if (images != null) {
			this.mImages = new ArrayList<ExerciseDetail>();
			final int num = images.length();
			for (int i=0; i<num; i++) {
				// Images and videos share the ExerciseDetail type, and the MediaType passed here
				// is the only record of which array an entry came from, because the entry JSON
				// carries no type.
				mImages.add(new ExerciseDetail(images.getJSONObject(i), ExerciseDetail.MediaType.IMAGE));
			}
		}
		else {
			this.mImages = null;
		}
		
		JSONArray videos = input.optJSONArray(EXERCISE_VIDEOS);
		if (videos != null) {
			this.mVideos = new ArrayList<ExerciseDetail>();
			final int num = videos.length();
			for (int i=0; i<num; i++) {
				mVideos.add(new ExerciseDetail(videos.getJSONObject(i), ExerciseDetail.MediaType.VIDEO));
			}
		}
		else {
			this.mVideos = null;
		}
		
		JSONArray inlineVideos = input.optJSONArray(INLINE_VIDEOS);
		if (inlineVideos != null) {
			this.mInlineVideos = new ArrayList<InlineVideo>();
			final int num = inlineVideos.length();
			for (int i=0; i<num; i++) {
				mInlineVideos.add(new InlineVideo(inlineVideos.getJSONObject(i)));
			}
		}
		else {
			this.mInlineVideos = null;
		}
	}

	public int getLengthInSeconds() {
		return this.mSeconds;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public String getDetails() {
		return this.mDetails;
	}

	/**
	 * Gets the {@link ExerciseDetail} instance at the specified index
	 * @param index position of the desired ExerciseDetails instance
	 */
	public ExerciseDetail getImageDetail(final int index) {
		// With images present, an index outside 0..getImageCount()-1 throws
		// IndexOutOfBoundsException; without images any index returns null.
		return (mImages == null) ? null : mImages.get(index);
	}

	/**
	 * Get the number of images associated with this exercise
	 */
	public int getImageCount() {
		return (mImages == null) ? 0 : mImages.size();
	}
	
	public boolean hasImages() {
		return mImages != null && mImages.size() > 0;
	}
	
	public boolean hasInlineVideos() {
		return mInlineVideos != null && mInlineVideos.size() > 0;
	}

	/**
	 * Return a {@link LinkedHashSet} containing all of the image uris associated with this exercise
	 */
	public LinkedHashSet<String> getImageUris() {
		// The LinkedHashSet drops duplicate URLs while keeping the order of first appearance; null
		// entries and null URLs are skipped, and an exercise without images gives an empty set.
		LinkedHashSet<String> imageList = new LinkedHashSet<String>();
		if ( mImages != null ) {
			for (ExerciseDetail detail : mImages) {
				if ( detail != null && detail.getUrl() != null) {
					imageList.add(detail.getUrl());
				}
			}
			return imageList;
		}
		else {
			return imageList;
		}
	}

	public String getTimeAsString() {
		return StringUtil.timeDisplayFromSeconds(mSeconds);
	}

	/**
	 * Make sure we have a caption for each image
	 * @see ExerciseDetail#getCaption()
	 */
	public boolean hasCaptionsForAllImages() {
		// An exercise with no images returns false rather than true; otherwise one image whose
		// caption StringUtil.isNullOrEmpty flags is enough to return false.
		if (this.hasImages()) {
			for (ExerciseDetail ed :mImages) {
				if (StringUtil.isNullOrEmpty(ed.getCaption())) {
					return false;
				}

			}
			return true;
		}
		return false;
	}

	/**
	 * Return the collection of {@link ExerciseDetail} images as a {@link JSONArray}
	 */
	public JSONArray getJSONImages() {
		// A JSONException is logged, and a failure or null result becomes an empty JSONArray, so
		// this and the two video variants never return null.
		JSONArray images = null;
		try {
			images = generateJSONArrayFromList(mImages);
		} catch(JSONException e) {
			Log.handleException(TAG, e);
		}
		return (images == null) ? new JSONArray() : images;
	}

	public JSONArray getJSONVideos() {
		JSONArray videos = null;
		try {
			videos = generateJSONArrayFromList(mVideos);
		} catch(JSONException e) {
			Log.handleException(TAG, e);
		}
		return (videos == null) ? new JSONArray() : videos;
	}

	public JSONArray getJSONInlineVideos() {
		JSONArray inlineVideos = null;
		try {
			inlineVideos = generateJSONArrayFromList(mInlineVideos);
		} catch(JSONException e) {
			Log.handleException(TAG, e);
		}
		return (inlineVideos == null) ? new JSONArray() : inlineVideos;
	}

	/**
	 * Keys match those the constructor reads, so new Exercise(jsonForExercise(...)) rebuilds an
	 * equivalent exercise; org.json drops a key put with a null value, which the constructor then
	 * reads as null details.
	 */
	public static JSONObject jsonForExercise(final String title, final String description,
			final int seconds, final JSONArray exerciseImages, final JSONArray exerciseVideos,
			final JSONArray inlineVideos) throws JSONException {
		JSONObject exJson = new JSONObject();
		exJson.put(Exercise.TITLE, title);
		exJson.put(Exercise.DETAILS, description);
		exJson.put(Exercise.SECONDS, seconds);
		exJson.put(EXERCISE_IMAGES, exerciseImages);
		exJson.put(EXERCISE_VIDEOS, exerciseVideos);
		exJson.put(INLINE_VIDEOS, inlineVideos);
		return exJson;
	}

	public static JSONObject jsonForNewExercise() throws JSONException {
		// Blank default: empty title and details, 60 seconds and empty media arrays, so the parsed
		// exercise reports no images.
		return jsonForExercise("", "", 60, new JSONArray(), new JSONArray(), new JSONArray());
	}
	
	/**
	 * If an inline video is available via this exercise - check if it is locally cached and if so,
	 * return the absolute path to its local (cached) location
	 * @return null if no cached video available, file path if available
	 */
	public String getInlineVideoPathIfAvailable() {
		// Only the first inline video is consulted, here and in getInlineVideoIfAvailable; later
		// entries are ignored.
		return hasInlineVideos() ? mInlineVideos.get(0).getCachedPathIfAvailable() : null;
	}
	
	/**
	 * Return reference to inline video if available
	 */
	public InlineVideo getInlineVideoIfAvailable() {
		return hasInlineVideos() ? mInlineVideos.get(0) : null;
	}
	
	@Override
	public JSONObject generateJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		json.put(SECONDS, mSeconds);
		json.put(TITLE, mTitle);
		// Null details are left out so that parsing this output reads them as null again through
		// isNull.
		if (mDetails != null) {
			json.put(DETAILS, mDetails);
		}
		
		JSONArray array = generateJSONArrayFromList(mImages);
		if (array != null) {
			json.put(EXERCISE_IMAGES, array);
		}
		array = generateJSONArrayFromList(mVideos);
		if (array != null) {
			json.put(EXERCISE_VIDEOS, array);
		}
		array = generateJSONArrayFromList(mInlineVideos);
		if (array != null) {
			json.put(INLINE_VIDEOS, array);
		}
		return json;
	}
}
