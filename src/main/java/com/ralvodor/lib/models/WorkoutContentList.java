package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.SerializableJsonObject;
import com.ralvodor.lib.utils.Log;

import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes content that makes up a list of sounds and the inline videos in a workout.
 * The actual sound content is constructed from a Playlist backing class.
 *
 */
public class WorkoutContentList extends SerializableJsonObject {
	private static final String TAG = WorkoutContentList.class.getSimpleName();
	
	public static final String JSON_ROOT_ELEMENT_NAME = "workout_content_list";

	/** The backing object to this class - contains all of the data about this list. */
	public Playlist mPlaylist;
	
	public LinkedHashSet<String> mInlineVideoUrls;

	private boolean mHasData;

	private static final String PLAYLIST = "playlist";
	private static final String INLINE_VIDEO_URLS = "inline_video_urls";

	public WorkoutContentList() {}

	/**
	 * Wraps the playlist's backing JSON as {"playlist": ...}, the shape setDataFromJson parses.
	 */
	public WorkoutContentList(Playlist playlist) {
		super(createJsonString(playlist));
		mInlineVideoUrls = new LinkedHashSet<String>();
		mPlaylist = playlist;
	}

	private static String createJsonString(Playlist playlist) {
		return "{\"" + PLAYLIST + "\":" + playlist.getBackingJsonString() + "}";
	}

	public WorkoutContentList(String jsonString) {
		super(jsonString);
	}
	
	/** 
	 * Returns the sound found at this elapsed time in the timeline
	 * @param seconds elapsed seconds in the timeline
	 * @return see description
	 */
	public PlaylistSound getSoundAtTime(long seconds) {
		// Null when no playlist has been loaded.
		return mPlaylist == null ? null : mPlaylist.getSoundAtTime(seconds); 
	}

	@Override
	public synchronized boolean hasData() {
		return mHasData;
	}
	
	@Override
	public String toString() {
		return mPlaylist == null ? super.toString() : mPlaylist.toString();
	}

	@Override
	protected synchronized void setDataFromJson(String json) {
		// Set before parsing, so hasData() is true even if the JSON fails to parse. In that case
		// mPlaylist can stay null. The LinkedHashSet keeps server order and drops duplicate URLs.
		mHasData = true;
		mInlineVideoUrls = new LinkedHashSet<String>();
		try {
			JSONObject object = new JSONObject(json);
			mPlaylist = new Playlist(object.getString(PLAYLIST));
			JSONArray inlineVideosArray = object.optJSONArray(INLINE_VIDEO_URLS);
	        if (inlineVideosArray != null) {
	            for (int i = 0; i < inlineVideosArray.length(); i++) {
	            	mInlineVideoUrls.add(inlineVideosArray.getString(i));
	            }
	    	}
		}
		catch (JSONException e) {
            Log.warning(TAG, "JSON Exception: %s", e.getMessage());
		}
	}	
}
