/*
 * Models one audio cue from a playlist JSON entry and tells a sound loader where to download it
 * and where its cached copy lives. The constructor builds two sibling URLs from the entry's url by
 * swapping its extension for .ogg and .wav. Downloads and new cache files use the ogg form, while
 * cache lookups try the wav file first. Cache paths come from FileUtil.getHashedFilePath with the
 * URL and a base directory, and are null whenever external storage is unavailable. Equality,
 * hashing and toString use only the ogg URL.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.tasks.SoundLoaderRunnable;
import com.ralvodor.lib.utils.FileUtil;
import com.ralvodor.lib.utils.Log;

import java.io.File;

import org.json.JSONObject;

public class PlaylistSound implements SoundLoaderRunnable.SoundLoaderObject {
    private static final String TAG = PlaylistSound.class.getSimpleName();
	
	private static final String URL = "url";
	private static final String START_TIME = "start_time";
	private static final String PLAY_LENGTH = "play_length";

    /**
     * Both rates are multiplied by 1000 in getEstimatedFileSizeInBytes and used there directly as
     * bytes per second.
     */
    public static final int HUMAN_AUDIO_KBPS = 12;
    public static final int DIGITAL_PLUS_AUDIO_KBPS = 40;
	
	private final String mWavUrl;
    private final String mOggUrl;
	public final long mStartTimeSeconds;
	public final float mPlayLengthSeconds;
	
	public PlaylistSound(JSONObject sound) {
		String url = sound.optString(URL);
		int extInd = url.lastIndexOf(".");
		// The extension is whatever follows the last dot, so "cues/go.mp3" gives "cues/go.ogg" and
		// "cues/go.wav". With no dot (-1), or a dot only at index 0, both URLs become empty
		// strings.
		mOggUrl = (extInd <= 0) ? "" : (url.substring(0, extInd) + ".ogg");
		mWavUrl = (extInd <= 0) ? "" : (url.substring(0, extInd) + ".wav");
		// A missing or JSON-null start_time becomes Integer.MIN_VALUE widened to long.
		mStartTimeSeconds = sound.isNull(START_TIME) ? Integer.MIN_VALUE : sound.optLong(START_TIME);
		// play_length is read as a string and parsed, so a non-numeric value throws
		// NumberFormatException; missing or null gives 0.
		mPlayLengthSeconds = sound.isNull(PLAY_LENGTH) ? 0F : Float.valueOf(sound.optString(PLAY_LENGTH));
	}

	@Override
	public File createLocalCacheFile(String cacheFilePath) {
        return PlaylistSound.getCacheFileFromUriAndBasePath(mOggUrl, cacheFilePath);
	}

	@Override
	public File getCachedFileIfExists(String cacheDir) {
        // A null result means storage is unavailable, so the ogg lookup would also be null and is
        // not attempted.
        File wavFile = PlaylistSound.getCacheFileFromUriAndBasePath(mWavUrl, cacheDir);
        if (wavFile == null) {
            // external storage is not available
            return null;
        }
        if (wavFile.exists()) {
            return wavFile;
        } else {
            File oggFile = PlaylistSound.getCacheFileFromUriAndBasePath(mOggUrl, cacheDir);
            return (oggFile != null && oggFile.exists()) ? oggFile : null;
        }
    }

	@Override
	public String getDownloadUrl() {
        // only the ogg file is downloaded; a cached wav file is still used if present
		return mOggUrl;
	}


    /**
     * Length times rate: 4 seconds of human audio is 4 × 12000 = 48000 bytes. A length of zero or
     * less ignores the flag and estimates 2.5 s at 40000, giving 100000.
     */
    public static int getEstimatedFileSizeInBytes(float playLengthInSeconds, boolean isDigitalPlusAudio) {
        float bytesPerSecond = HUMAN_AUDIO_KBPS * 1000F;
        if (isDigitalPlusAudio)  {
            bytesPerSecond = DIGITAL_PLUS_AUDIO_KBPS * 1000F;
        }
        if (playLengthInSeconds <= 0) {
            bytesPerSecond = DIGITAL_PLUS_AUDIO_KBPS * 1000F;
            playLengthInSeconds = 2.5F;
        }
        return Math.round(playLengthInSeconds*bytesPerSecond);
    }

    /**
     * Only the ogg URL is hashed, matching equals, so two cues that differ only in start time or
     * length are equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mOggUrl == null) ? 0 : mOggUrl.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof PlaylistSound))
            return false;
        PlaylistSound other = (PlaylistSound) obj;
        if (mOggUrl == null) {
            if (other.mOggUrl != null)
                return false;
        } else if (!mOggUrl.equals(other.mOggUrl))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return mOggUrl;
    }

    private static File getCacheFileFromUriAndBasePath(String url, String basePath) {
        File ret = null;
        if (FileUtil.externalStorageIsNotAvailable()) {
            Log.debug(TAG, "External storage is not available!");
        } else {
            String fileName = FileUtil.getHashedFilePath(basePath, url);
            ret = new File(fileName);
        }
        return ret;
    }
}
