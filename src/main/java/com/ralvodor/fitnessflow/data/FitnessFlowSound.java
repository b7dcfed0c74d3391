/*
 * Describes one audio clip for an exercise, named by its key (also its download URL), exercise id
 * and type. It also gives the sound loader a place to look for a cached copy and a place to save
 * one. The cache file path is built by hashing the key under a base storage directory. Static
 * counts say how many sounds of each type an exercise expects. Equality uses only id, key and
 * type, which lets the exercise's contains-based add methods skip duplicates.
 */
package com.ralvodor.fitnessflow.data;

import android.content.res.Resources;

import com.ralvodor.fitnessflow.R;
import com.ralvodor.lib.tasks.SoundLoaderRunnable;
import com.ralvodor.lib.utils.FileUtil;
import com.ralvodor.lib.utils.GanUtil;

import java.io.File;

public class FitnessFlowSound implements SoundLoaderRunnable.SoundLoaderObject {

	private final String mSoundKey;  // this is the URL for downloading the sound
	private final int mExerciseId;
	private final SoundType mType;
	/**
	 * Stays null until setFilePath is called.
	 */
	private String mFilePath = null;
	
	/**
	 * Stays 0 until setEstimatedLength is called; the value is stored exactly as given and is not
	 * computed here.
	 */
	private int mLengthInMS; 
	
	public static final int AVG_SOUND_BYTES_PER_SECOND = 7000;
	
	public static final int SOUND_POOL_ERROR = 0;
	public static final int SOUND_LOAD_ERROR = -1;
	public static final int SOUND_DOES_NOT_EXIST = -2;
	
	// the number of sounds of each type
	public static final int NUM_TITLE_SOUNDS = 1; 
	public static final int NUM_SETUP_SOUNDS = 1;
	public static final int NUM_SHORT_DESC_SOUNDS = 1;
	public final static int NUM_MOTIVATION_SOUNDS = 1; 
	/**
	 * The exercise uses this as the starting capacity of its tip list. Capacity does not cap the
	 * size, so more than three tips can still be added.
	 */
	public final static int NUM_TIP_SOUNDS = 3; 
	
	public enum SoundType {	
		// required sound types:
		TITLE, SETUP, SHORT_DESC, 
		// optional sound types:
		MOTIVATION, TIP,
		RANDOM,
		// generic sounds
		GENERIC_EARLY, GENERIC_MID, GENERIC_LATE,
		TIME_ELAPSED;
		
		/**
		 * The required types are the three single-slot types; MOTIVATION and TIP are optional.
		 */
		public static boolean isRequiredSoundType(SoundType type) {
			return (type == TITLE || type == SETUP || type == SHORT_DESC);
		}
		
		/**
		 * Only the five per-exercise types have a resource format string. Every other type,
		 * including RANDOM, the generic types and TIME_ELAPSED, gets an empty string.
		 */
		public static String getFormatStringForSoundType(Resources res, SoundType type) {
			switch (type) {
			case TITLE:
				return res.getString(R.string.sound_title_format);
			case SETUP:
				return res.getString(R.string.sound_setup_format);
			case SHORT_DESC:
				return res.getString(R.string.sound_short_desc_format);
			case MOTIVATION:
				return res.getString(R.string.sound_motivation_format);
			case TIP:
				return res.getString(R.string.sound_tip_format);
			default:
				return "";
			}
		}
	}
	
	public FitnessFlowSound(String soundKey, int exerciseId, SoundType type) {
		mSoundKey = soundKey;
		mExerciseId = exerciseId;
		mType = type;
	}
	
	/**
	 * Combines the same three fields that equals compares, so sounds that are equal also have
	 * equal hashes. A null key or null type adds 0.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mExerciseId;
		result = prime * result + ((mSoundKey == null) ? 0 : mSoundKey.hashCode());
		result = prime * result + ((mType == null) ? 0 : mType.hashCode());
		return result;
	}

	/**
	 * The file path and the length are not compared, so a downloaded sound and a fresh one with
	 * the same id, key and type are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FitnessFlowSound other = (FitnessFlowSound) obj;
		if (mExerciseId != other.mExerciseId)
			return false;
		if (mSoundKey == null) {
			if (other.mSoundKey != null)
				return false;
		} else if (!mSoundKey.equals(other.mSoundKey))
			return false;
		if (mType != other.mType)
			return false;
		return true;
	}

	public int getExerciseId() {
		return mExerciseId;
	}
	
	public String getKey() {
		return mSoundKey;
	}
	
	public SoundType getType() {
		return mType;
	}
	
	public String getFilePath() {
		return mFilePath;
	}
	
	/**
	 * A path that is already set is reported and then overwritten anyway, so the last call wins.
	 */
	public void setFilePath(String path) {
		if (mFilePath != null) {
			GanUtil.trackEventCategory("other_errors", "sound_overwrite_path", path);
		}
		mFilePath = path;
	}
	
	public int getEstimatedLengthInMS() {
		return mLengthInMS;
	}
	
	public void setEstimatedLength(int ms) {
		mLengthInMS = ms;
	}
	
	public static boolean isGenericSound(SoundType type) {
		return (type == SoundType.GENERIC_EARLY) ||
				(type == SoundType.GENERIC_MID) ||
				(type == SoundType.GENERIC_LATE);
	}
	
	/**
	 * For the five per-exercise types the expected total is 1+1+1+1+3 = 7. The required three
	 * types account for 3 of these.
	 */
	public static int getNumSoundsOfType(SoundType type) {
		switch (type) {
		case MOTIVATION:
			return NUM_MOTIVATION_SOUNDS;
		case SETUP:
			return NUM_SETUP_SOUNDS;
		case SHORT_DESC:
			return NUM_SHORT_DESC_SOUNDS;
		case TIP:
			return NUM_TIP_SOUNDS;
		case TITLE:
			return NUM_TITLE_SOUNDS;
		default:
			// generic sounds, RANDOM, TIME_ELAPSED
			return 0;
		}
	}

	@Override
	public String getDownloadUrl() {
		return mSoundKey;
	}

	@Override
	public File getCachedFileIfExists(String baseStorageDir) {
		// Uses the same hashed path as createLocalCacheFile, so a file saved there is found here
		// later. If nothing is on disk yet, this returns null.
		String path = FileUtil.getHashedFilePath(baseStorageDir, mSoundKey);
		File cachedFile = new File(path);
		return cachedFile.exists() ? cachedFile : null;
	}

	@Override
	public File createLocalCacheFile(String baseStorageDir) {
		// Only builds the File object for the path; nothing is created on disk here.
		return new File(FileUtil.getHashedFilePath(baseStorageDir, mSoundKey));
	}
}
