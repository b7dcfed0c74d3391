/*
 * Resolves audio and text resources for the workout app. It maps elapsed-time milestones to raw
 * sound IDs, opens descriptors for bundled precached sounds, builds remote sound URLs from hashed
 * names and reads raw text files. State lives in static fields. The elapsed-time table is filled
 * once when the class loads, while the cheerword array stays null until initCheerwords is called,
 * so callers must run that before getCheerwordIds. Remote URLs come from getSoundUriString or
 * getGenericSoundUriString, which both SHA-1 a formatted name and pass it through getSoundUri;
 * getHashedFilename then turns such a URL into a local file name.
 */
package com.ralvodor.fitnessflow.utils;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.SparseArray;

import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.data.FitnessFlowSound;
import com.ralvodor.lib.utils.FileUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class ResourceUtil {

	private static final String TAG = ResourceUtil.class.getSimpleName();
    
    private static final String PRECACHE_FOLDER = "precached_sounds";
    /**
     * initPrecachedSounds drops this many leading characters (nine) from each asset name, e.g.
     * precache_beep.mp3 becomes beep.mp3, without checking that the name really starts with the
     * prefix.
     */
    private static final String PRECACHE_PREFIX = "precache_";
    
    /**
     * Null until initCheerwords runs with non-null resources; getCheerwordIds returns whatever is
     * stored here, null included.
     */
    private static TypedArray sCheerwordIds;
    /**
     * Keyed by seconds. SparseArray keeps its keys in ascending order, which the index scan in
     * getNextTimeElapsedSoundId relies on; initial capacity is the enum's constant count.
     */
    private static final SparseArray<Integer> sTimeElapsedSounds = new SparseArray<Integer>(TimeElapsedSounds.values().length);
    
    /**
     * Character buffer size for the reader in readRawTextFile.
     */
    private static final int BUFFER_SIZE = 4096; 
    
    /* An enum to store resource IDs for time-elapsed sounds, keyed by elapsed seconds. */
    public static enum TimeElapsedSounds {
        /**
         * Seconds values must stay unique, because a repeated value would overwrite the earlier
         * entry when the static block fills sTimeElapsedSounds.
         */
        THIRTY_SECS     (30, R.raw.time_30_seconds_elapsed),
        ONE_MIN         (60, R.raw.time_1_minute_elapsed),
        TWO_MINS        (120, R.raw.time_2_minutes_elapsed),
        THREE_MINS      (180, R.raw.time_3_minutes_elapsed),
        FOUR_MINS       (240, R.raw.time_4_minutes_elapsed),
        FIVE_MINS       (300, R.raw.time_5_minutes_elapsed),
        SIX_MINS        (360, R.raw.time_6_minutes_elapsed),
        SEVEN_MINS      (420, R.raw.time_7_minutes_elapsed),
        EIGHT_MINS      (480, R.raw.time_8_minutes_elapsed),
        NINE_MINS       (540, R.raw.time_9_minutes_elapsed),
        TEN_MINS        (600, R.raw.time_10_minutes_elapsed),
        FIFTEEN_MINS    (900, R.raw.time_15_minutes_elapsed),
        TWENTY_MINS     (1200, R.raw.time_20_minutes_elapsed),
        TWENTYFIVE_MINS (1500, R.raw.time_25_minutes_elapsed),
        THIRTY_MINS     (1800, R.raw.time_30_minutes_elapsed),
        THIRTYFIVE_MINS (2100, R.raw.time_35_minutes_elapsed),
        FORTY_MINS      (2400, R.raw.time_40_minutes_elapsed),
        FORTYFIVE_MINS  (2700, R.raw.time_45_minutes_elapsed),
        FIFTY_MINS      (3000, R.raw.time_50_minutes_elapsed),
        FIFTYFIVE_MINS  (3300, R.raw.time_55_minutes_elapsed),
        SIXTY_MINS      (3600, R.raw.time_1_hour_elapsed);
        
        private final int seconds;
        private final int resId;
        
        private TimeElapsedSounds(int secs, int id) {
            this.seconds = secs;
            this.resId = id;
        }
        
        public int seconds() {return this.seconds;}
        public int resId() {return this.resId;}
    }
    
    static {
        // Runs once at class load, so both elapsed-time lookups work without any init call.
        for (TimeElapsedSounds sound : TimeElapsedSounds.values()) {
            sTimeElapsedSounds.put(sound.seconds, sound.resId);
        }
    }
    
    // Since this is a pure utility class, the constructor is made private
    private ResourceUtil() {
        // Throwing here also blocks instantiation through reflection.
        throw new UnsupportedOperationException("Cannot instantiate utility class.");
    }
    
    /**
     * Builds a map from sound name to asset FileDescriptor for all sounds in the
     * precached sounds asset folder.
     */
    public static Map<String, AssetFileDescriptor> initPrecachedSounds(Resources resources) {
        Log.info(TAG, "initPrecachedSounds()");
        
        Map<String,AssetFileDescriptor> precachedSoundMap = new HashMap<String,AssetFileDescriptor>();
        
        // Null resources yield an empty map rather than an exception.
        if (resources == null) {
            Log.error(TAG, "Error: cannot access application resources.");
            return precachedSoundMap;
        }
        
        final AssetManager assets = resources.getAssets();
        
        String[] precachedSounds = null;
        
        try {
            // get all sounds in precached_sounds folder
            precachedSounds = assets.list(PRECACHE_FOLDER);
        }
        catch(IOException e) {
            // A failed listing leaves precachedSounds null, so the method returns an empty map.
            GanUtil.trackEventCategory("other_errors", "init_precached_sounds");
        }
 
        if (precachedSounds != null) {
            Log.info(TAG, "Reading %d sounds from assets.", precachedSounds.length);
            
            for(int i = 0; i < precachedSounds.length; i++) {
                // Each file is handled on its own, and an IOException skips only that file. Names
                // shorter than the prefix throw StringIndexOutOfBoundsException, which this catch
                // does not handle.
                try {
                    // trim the prefix
                    String filename = precachedSounds[i].substring(PRECACHE_PREFIX.length(), precachedSounds[i].length());
                    
                    // map the trimmed name to the asset's descriptor
                    AssetFileDescriptor afd = assets.openFd(PRECACHE_FOLDER + "/" + precachedSounds[i]);
                    // The descriptors stay open and pass to the caller. If two files trim to the
                    // same name, the later one replaces the earlier.
                    precachedSoundMap.put(filename, afd);
                }
                
                catch(IOException e) {
                    Log.warning(TAG, "Error opening precached sound: %s", e.getMessage());
                }
                
            }
        }
        
        return precachedSoundMap;
    }
    
    public static String getSoundUriString(Resources resources, FitnessFlowSound.SoundType soundType, int macroExerciseID, int microExerciseID) {
        final String baseFileName = getSoundBaseFilename(resources, soundType, macroExerciseID, microExerciseID);
        // The hex SHA-1 of the formatted name, not the readable name itself, becomes the file part
        // inserted by url_sound_format.
        final String filenameWithoutExtension = StringUtil.sha1(baseFileName);
        return getSoundUri(resources, filenameWithoutExtension);
    }
    
    public static String getGenericSoundUriString(Resources resources, String midName) {
    	// The name is hashed twice: midName is SHA-1'd and placed into the generic format, then
    	// that whole string is SHA-1'd again before the URL is built.
    	final String midSha1 = StringUtil.sha1(midName);
    	final String baseFileName = resources.getString(R.string.sound_generic_motivation_format, midSha1);
        final String filenameWithoutExtension = StringUtil.sha1(baseFileName);
        return getSoundUri(resources, filenameWithoutExtension);
    }
    
    public static String getSoundUri(Resources resources, String filenameWithoutExtension) {
    	return resources.getString(R.string.url_sound_format, filenameWithoutExtension);
    }
    
    public static String getHashedFilename(String soundUrl) {
    	// keep the last four characters of the url as the file extension
		final String extension = soundUrl.substring(soundUrl.length() - 4, soundUrl.length());
		// The extension is the URL's last four characters, e.g. .mp3, so URLs shorter than four
		// characters throw. The MD5 of the full URL gives a fixed-length name with no path
		// separators.
		final String hash = StringUtil.md5(soundUrl);
		return hash + extension;    	
    }
    
    private static String getSoundBaseFilename(Resources resources, FitnessFlowSound.SoundType soundType, int macroExerciseID, int microExerciseID) {
        // The format string depends on soundType and receives the macro ID first, then the micro
        // ID.
        return String.format(FitnessFlowSound.SoundType.getFormatStringForSoundType(resources, soundType), macroExerciseID, microExerciseID);
    }
    
    public static void initCheerwords(Resources resources) {
        Log.info(TAG, "initCheerwords()");
        
        if (resources == null) {
            Log.error(TAG, "Error: cannot access application resources.");
            return;
        }
        
        // Each call obtains a new TypedArray and replaces the stored one.
        sCheerwordIds = resources.obtainTypedArray(R.array.cheerword_ids);
    }
    
    /**
     * Return the resource ID for the XML sound object for a specified time passed in seconds
     * Null if there is none.
     * @param seconds
     * @return the ID or null if none exists for the specified time
     */
    public static Integer getTimeElapsedSoundId(int seconds) {
        // Only exact keys match, e.g. 60 gives the one-minute sound while 90 gives null.
        return sTimeElapsedSounds.get(seconds);
    }
    
    /**
     * Return the time-elapsed resource ID for the next sound coming up from the specified time passed in seconds.
     * Null if there is none.
     */
    public static Integer getNextTimeElapsedSoundId(int currentSeconds) {
        final int elapsedTimesSize = sTimeElapsedSounds.size();
        for (int i = 0; i < elapsedTimesSize; i++) {
            // Returns the first milestone strictly later than currentSeconds. For example, 60
            // gives the two-minute sound, 29 gives thirty seconds, and 3600 or more gives null.
            if (currentSeconds < sTimeElapsedSounds.keyAt(i)) {
                return sTimeElapsedSounds.valueAt(i);
            }
        }
        
        return null;
    }
    
    public static TypedArray getCheerwordIds() {
        return sCheerwordIds;
    }
    
    /**
     * Read a raw text file from resources 
     * @param rawFileId resource ID of raw text file
     * @return contents of raw text file as a string or null if the file could not be read
     */
    public static String readRawTextFile(Resources resources, int rawFileId) {
    	InputStream inputStream = resources.openRawResource(rawFileId);
    	BufferedReader br = null;
    	try {
    		// readLine strips line terminators and the loop adds none back, so the lines are
    		// joined with no separator, e.g. "a\nb" yields "ab".
    		br = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"), BUFFER_SIZE);
    		StringBuilder sb = new StringBuilder();
    		String line;
    		while ((line = br.readLine()) != null) {
    			sb.append(line);
    		}

    		return sb.toString();
    	} catch (UnsupportedEncodingException e) {
    		GanUtil.trackEventCategory("other_errors", "read_raw_text_file_uee");
            return null;
		} catch (IOException e) {
			GanUtil.trackEventCategory("other_errors", "read_raw_text_file_io");
			return null;
		} finally {
			// Runs on success and on both failure paths; closing the BufferedReader also closes
			// the wrapped resource stream.
			FileUtil.close(br);
		}
    }
}
