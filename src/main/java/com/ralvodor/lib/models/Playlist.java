package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.SerializableJsonObject;
import com.ralvodor.lib.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * model of a workout playlist of audio cue sounds
 */
public class Playlist extends SerializableJsonObject {
    private static final String TAG = Playlist.class.getSimpleName();
	
	public static final int DEFAULT_COUNTDOWN_SECONDS = 3;
	
	private static final String SOUNDS = "sounds";
    private static final String ID = "id";
    private static final String WORKOUT_ID = "workout_id";
    private static final String PURCHASED = "purchased";

	// shared by all playlist instances
	private static long sMinStartTime = -1L*DEFAULT_COUNTDOWN_SECONDS;

    public int mId;
    public boolean mPurchased;
    public int mWorkoutId;
    public WorkoutObject mWorkout;
    
    private boolean mHasData;
    private List<PlaylistSound> mSounds;
    private ConcurrentHashMap<Long, PlaylistSound> mSoundStartTimeMap;
   
    /**
     * Shared by every playlist and never changed in this class: the negative of
     * DEFAULT_COUNTDOWN_SECONDS, so -3.
     */
    public long getMinStartTime() {
    	return sMinStartTime;
    }
    
	public Playlist() {
		super();
	}
	
	public Playlist(String serializedData) {
		super(serializedData);
	}

    public int getNumSounds() {
        return mSoundStartTimeMap == null ? 0 : mSoundStartTimeMap.size();
    }

    /**
     * Return the sound that starts at the specified time in seconds, or null if
     * no sound starts at that time.
     * @param elapsedSeconds
     * @return sound, or null if none at that time
     */
    public PlaylistSound getSoundAtTime(long elapsedSeconds) {
    	// The map exists only after setDataFromJson has run; before that this throws
    	// NullPointerException. The long argument is boxed to a Long, so it matches the map keys.
    	return mSoundStartTimeMap.get(elapsedSeconds);
    }
    
    /**
     * Return a list of the sounds in this playlist in playlist order, or null if
     * no list has been initialized
     */
    public List<PlaylistSound> getOrderedSounds() {
    	return mSounds;
    }
    
    /**
     * Return the sounds in this playlist in no particular order
     */
    public Collection<PlaylistSound> getUnorderedSounds() {
    	// Same rule as getSoundAtTime: this throws NullPointerException until data has been set.
    	return mSoundStartTimeMap.values();
    }

    @Override
    public synchronized boolean hasData() {
		return mHasData;
	}
	
	@Override
    public String toString() {
		return mWorkout == null ? super.toString() : mWorkout.getTitle() + " playlist";
	}
	
	@Override
	protected synchronized void setDataFromJson(String json) {
		// Set before parsing and cleared again if the payload is malformed or lacks a field. The
		// collections then hold whatever parsed before the error.
		mHasData = true;
		// Fresh collections on every call, so parsing again replaces the old sounds instead of
		// adding to them.
		mSounds = new ArrayList<PlaylistSound>();
		mSoundStartTimeMap = new ConcurrentHashMap<Long, PlaylistSound>();
		try {
			JSONObject jo = new JSONObject(json);
			mId = jo.getInt(ID);
			mWorkoutId = jo.getInt(WORKOUT_ID);
			mPurchased = jo.getBoolean(PURCHASED);
			mWorkout = new WorkoutObject(jo.getJSONObject("interval_timer"));
			JSONArray soundsArray = jo.getJSONArray(SOUNDS);
			for (int i = 0; i < soundsArray.length(); i++) {
				PlaylistSound sound = new PlaylistSound(soundsArray.getJSONObject(i));
				mSounds.add(sound);
				// Sounds are keyed by start time, so a later sound with the same start replaces
				// the earlier one in the map. This makes getNumSounds smaller than the ordered
				// list. Sounds without a start time all share the Integer.MIN_VALUE key.
				mSoundStartTimeMap.put(sound.mStartTimeSeconds, sound);
			}
		} catch (JSONException e) {
			Log.warning(TAG, "JSON Exception: %s", e.getMessage());
			mHasData = false;
		}
	}
}
