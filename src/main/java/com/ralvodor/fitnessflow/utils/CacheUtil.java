package com.ralvodor.fitnessflow.utils;

import android.net.Uri;
import android.os.Environment;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.data.DownloadHistory;
import com.ralvodor.fitnessflow.data.FitnessHistory;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.lib.utils.FileUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for reading/writing cached data for the Fitness Flow app.
 */
public class CacheUtil {
	private static final String TAG = CacheUtil.class.getSimpleName();

    private static final boolean CACHE_EXERCISES = true;

    public static final int UPDATE_PERIOD_DAYS = 14;

    public static final String PRO_EXERCISES_FILE_NAME = "pro.dat";
    public static final String LITE_EXERCISES_FILE_NAME = "lite.dat";
    public static final String DOWNLOAD_HISTORY_FILE_NAME = "dl.dat";
    public static final String FITNESS_HISTORY_FILE_NAME = "history.dat";

    private static final int BUFFER_SIZE = 4096;
    private static final String TEMP_FILE_PREFIX = "fit";

    private CacheUtil() {
        throw new UnsupportedOperationException("Cannot instantiate utility class.");
    }

    /**
     * Returns null when external storage is unavailable, otherwise "<external
     * storage>/.ralvodor_ff/.FitnessFlow/" with a trailing slash, so file names can be appended
     * directly.
     */
    public static String getMainCacheDirectory() {
    	String mainCacheDirectory = null;
        if (FileUtil.externalStorageIsNotAvailable()) {
            Log.debug(TAG,"External storage is not available!");
        } else { // external storage is available
	        StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().toString());
	        sb.append("/.ralvodor_ff/");
	        sb.append(".FitnessFlow");
	        sb.append("/");
	        mainCacheDirectory = sb.toString();
        }
        return mainCacheDirectory;
    }

    /**
     * new StringBuilder(null) throws NullPointerException, so a missing main directory comes back
     * as null here.
     */
    public static String getAudioCacheDirectory() {
    	String audioCacheDirectory = null;
        try {
            StringBuilder sb = new StringBuilder(getMainCacheDirectory());
            sb.append(".AudioCache/");
            audioCacheDirectory = sb.toString();
        } catch (NullPointerException ex) {
            Log.debug(TAG,"External storage is not available!");
        }
        return audioCacheDirectory;
    }

    /**
     * Creates the cache directory as a side effect and picks the pro or lite file by app flavour;
     * returns null without storage.
     */
    public static String getCachedExercisesFilePath() {
        String fullPath = null;
        StringBuilder sb;
        try {
            sb = new StringBuilder(getMainCacheDirectory());
        } catch (NullPointerException ex) {
        	return fullPath;
        }
        try {
            File workoutDirectory = new File(sb.toString());
            FileUtil.safeMkdirs(workoutDirectory);
            if (FitnessFlowApplication.isProApp()) { // pro app
	            sb.append(PRO_EXERCISES_FILE_NAME);
            } else { // lite app
	            sb.append(LITE_EXERCISES_FILE_NAME);
            }
            fullPath = sb.toString();
        } catch (NullPointerException ex) {
            // external storage was unavailable
        }
        return fullPath;
    }

    /**
     * Same null-on-no-storage rule as the other path getters; the directory is created before the
     * path is returned.
     */
    private static String getFitnessHistoryFilePath() {
        String fullPath = null;
        StringBuilder sb;
        try {
            sb = new StringBuilder(getMainCacheDirectory());
            File workoutDirectory = new File(sb.toString());
            FileUtil.safeMkdirs(workoutDirectory);
            sb.append(FITNESS_HISTORY_FILE_NAME);
            fullPath = sb.toString();
        } catch (NullPointerException ex) {
            // external storage was unavailable
        }
        return fullPath;
    }

    private static File getFitnessHistoryFile() {
    	String path = getFitnessHistoryFilePath();
    	return (path == null) ? null : new File(path);
    }
    
    /**
     * A missing file, no storage or unparseable content all yield an empty history, because
     * readJsonFromFile returns null for each of them. Null comes back only when the JSON parses
     * but FitnessHistory rejects it.
     */
    public static FitnessHistory getFitnessHistory() {
    	FitnessHistory history = null;
    	try {
    		JSONObject json = readJsonFromFile(getFitnessHistoryFile());
    		if(json == null) {
    			history = FitnessHistory.getEmptyHistory();
    		} else {
    			history = new FitnessHistory(json);
    		}
    	} catch(JSONException e) {
    		GanUtil.trackEventCategory("other_errors", "get_fitness_history");
    	}
    	return history;
    }
    
    public static void saveNewSessionToHistory(FitnessSession session) {
    	Log.info(TAG, "saveNewSessionToHistory().");
    	FitnessHistory history = CacheUtil.getFitnessHistory();
    	if(history == null) {
    		Log.warning(TAG, "Could not open history.");
    		return;
    	}
    	try {
    		// The index passed is the current size, one past the last index that saveNoteToSession
    		// accepts.
    		FitnessHistory newHistory = FitnessHistory.addSessionToHistory(history, session, 
    				history.getHistorySize());
    		CacheUtil.saveFitnessHistory(newHistory);
    	} catch(JSONException e) {
    		GanUtil.trackEventCategory("other_errors", "history_save_session");
    	}
    }
    
    public static void saveNoteToMostRecentSession(String note) {
    	Log.info(TAG, "saveNoteToMostRecentSession().");
    	FitnessHistory history = CacheUtil.getFitnessHistory();
    	// An empty history gives -1 here, so the range check in saveNoteToSession rejects it the
    	// same way as a null history.
    	int index = history == null ? -1 : history.getHistorySize() - 1;
    	CacheUtil.saveNoteToSession(history, note, index);
    }
    
    public static void saveNoteToSessionAtIndex(String note, int index) {
    	Log.info(TAG, "saveNoteToSession().");
    	FitnessHistory history = CacheUtil.getFitnessHistory();
    	CacheUtil.saveNoteToSession(history, note, index);
    }
    
    /**
     * Valid indexes run from 0 to size - 1; anything else, or a null history, only logs and writes
     * nothing.
     */
    private static void saveNoteToSession(FitnessHistory history, String note, int index) {
		if(history == null) {
    		Log.warning(TAG, "Could not open history.");
    		return;
    	}
    	if(index < 0 || index >= history.getHistorySize()) {
    		Log.warning(TAG, "Invalid session identifier");
    		return;
    	}
		try {
    		FitnessSession session = history.getSession(index);
    		session = FitnessSession.addNoteToSession(session, note);
    		FitnessHistory.addSessionToHistory(history, session, index);
    		CacheUtil.saveFitnessHistory(history);
			
    	} catch(JSONException e) {
    		GanUtil.trackEventCategory("other_errors", "history_save_note");
    	}
    }
  
    public static void saveFitnessHistory(FitnessHistory history) {
    	if(history == null) {
    		Log.verbose(TAG, "saveFitnessHistory() called with invalid history - bailing");
    		return;
    	}
    	writeJsonToFile(getFitnessHistoryFile(), history.getJSONObject());
    }

    /**
     * Calculates and returns the path to the file
     * which be used to store the user's download history.
     *
     * @return - the absolute path to the file which will be used to
     * store the download history.
     */
    public static String getDownloadHistoryFilePath() {
        String fullPath = null;
        StringBuilder sb;
        try {
            sb = new StringBuilder(getMainCacheDirectory());
            File workoutDirectory = new File(sb.toString());
            FileUtil.safeMkdirs(workoutDirectory);
            sb.append(DOWNLOAD_HISTORY_FILE_NAME);
            fullPath = sb.toString();
        } catch (NullPointerException ex) {
            // external storage was unavailable
        }
        return fullPath;
    }

    /**
     * Returns a .File object that can be used to
     * store and retrieve offline download history.
     *
     * @return - the .File object that can be updated
     * and read from to store the download history or
     * null if an error occurred.
     */
    public static File getDownloadHistoryFile() {
    	String path = getDownloadHistoryFilePath(); 
    	return (path == null) ? null : new File(path);
    }

    /**
     * Returns the location of the specified exercise sound file on the SD card.
     *
     * @param audioUri - the uri of the specific audio file desired.
     * @return - the absolute path to the audio file. Note, this location
     * is not guaranteed to actually contain the file.  You may need to check
     * for its existence before using it.
     */
    public static String getLocalAudioCacheFilePath(Uri audioUri) {
    	// Builds "<external storage>/.ralvodor_ff/.FitnessFlow/.AudioCache/", the folder of
    	// getAudioCacheDirectory, directly.
    	String path = null;
    	if (FileUtil.externalStorageIsNotAvailable()) {
    	    Log.debug(TAG, "External storage is not available!");
    	} else {
    		StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().toString());
    	    sb.append("/.ralvodor_ff/");
    	    sb.append(".FitnessFlow/");
    	    sb.append(".AudioCache/");
    	    path = FileUtil.getHashedFilePath(sb.toString(), audioUri);
    	}
        return path; 
    }

    /**
     * Returns the user's cached workout download history.
     * If this file has not yet been created, an empty history is returned.
     *
     * @return the user's cached workout download history
     */
    public static DownloadHistory getDownloadHistory() {
    	DownloadHistory history = null;
    	try {
    		JSONObject json = readJsonFromFile(getDownloadHistoryFile());
    		if(json == null) {
    			history = DownloadHistory.getEmptyHistory();
    		} else {
    			history = new DownloadHistory(json);
    		}
    	} catch(JSONException e) {
    		GanUtil.trackEventCategory("other_errors", "get_download_history");
    	}
    	return history;
    }

    /**
     * Updates the date of the last full download of exercise data.
     *
     * @param exercisesDownloadedDate - the new was the data downloaded date
     * @param appVersion - version of app when downloads occurred
     */
    public static void updateLastExerciseDownload(Date exercisesDownloadedDate, String appVersion) {
    	DownloadHistory history = CacheUtil.getDownloadHistory();
    	if(history == null) {
    		Log.error(TAG, "Could not read cache history");
    		return;
    	}
    	try {
    		history = DownloadHistory.updateLastExerciseDownload(history, exercisesDownloadedDate, appVersion);
    		writeJsonToFile(getDownloadHistoryFile(), history.getJSONObject());
    	} catch(JSONException e) {
    		GanUtil.trackEventCategory("other_errors", "update_download_history");
    	}
    }
    
    /**
     * Updates the date and failed audio downloads in the cache history.
     *
     * @param audioErrorDate - the new audio error date
     * @param failed_audio_filenames - the new set of failed audio file downloads
     */
    public static void updateAudioErrors(Date audioErrorDate, Set<String> failed_audio_filenames) {
    	DownloadHistory history = CacheUtil.getDownloadHistory();
    	if(history == null) {
    		Log.error(TAG, "Could not read cache history");
    		return;
    	}
    	try {
    		history = DownloadHistory.updateAudioErrors(history, audioErrorDate, failed_audio_filenames);
    		writeJsonToFile(getDownloadHistoryFile(), history.getJSONObject());
    	} catch(JSONException e) {
    		GanUtil.trackEventCategory("other_errors", "update_audio_errors");
    	}
    }

    /**
     * Clears the downloaded history. After this method completes the cache has no recollection
     * it's ever downloaded anything at all.
     */
    public static void clearDownloadHistory() {
    	// Does not read the existing file first, so this also works when that file cannot be
    	// parsed.
    	try {
    		DownloadHistory history = DownloadHistory.getEmptyHistory();
    		writeJsonToFile(getDownloadHistoryFile(), history.getJSONObject());
    	} catch(JSONException e) {
    		GanUtil.trackEventCategory("other_errors", "clear_download_history");
    	}
    }

    /**
     * Clears the audio errors list.
     */
    public static void clearAudioErrors() {
    	DownloadHistory history = CacheUtil.getDownloadHistory();
    	if(history == null) {
    		Log.error(TAG, "Could not read cache history");
    		return;
    	}
    	try {
    		// Returns before writing if the history cannot be read, leaving the file unchanged.
    		history = DownloadHistory.clearAudioErrors(history, null);
    		writeJsonToFile(getDownloadHistoryFile(), history.getJSONObject());
    	} catch(JSONException e) {
    		GanUtil.trackEventCategory("other_errors", "clear_audio_errors");
    	}
    }

    /**
     * Returns null for a null file, a missing file, a read error or invalid JSON; callers treat
     * null as "no data yet".
     */
    public static JSONObject readJsonFromFile(File f) {
        JSONObject jobj = null;
        BufferedReader reader = null;
        try {
        	if(f == null) {
        		throw new FileNotFoundException();
        	}
            if (f.exists()) {
                Log.verbose(TAG,"Reading cached file from %s", f.toString());
                reader = new BufferedReader(
                        new InputStreamReader(
                                new FileInputStream(f), "UTF-8"), BUFFER_SIZE);
                String in;
                StringBuilder sb = new StringBuilder();
                // readLine drops the line breaks. Raw newlines in JSON only appear as whitespace
                // between tokens, so joining the lines parses to the same object.
                while ((in = reader.readLine()) != null) {
                    sb.append(in);
                }
                in = sb.toString();
                jobj = new JSONObject(in);
            }
        } catch(JSONException e) {
        	Log.error(TAG, "Error reading file: %s", e.getMessage());
        } catch (IOException e) {
        	Log.error(TAG, "Error reading file: %s", e.getMessage());
        } finally {
        	FileUtil.close(reader);
        }
        return jobj;
    }

    /** *
     * <p/>
     * Utility function which can be used
     * to write a JSONObject to a local cache file.
     * <p/>
     * Attempts to avoid data corruption scenario where writing fails bound
     * to corrupt the existing file. To do this we write to a temp file and
     * only if writing to the temp succeeds do we rename the temp file to the desired
     * filename.
     *
     * @param f    : The File to write the JSONObject to.
     * @param jobj : The JSONObject to write to the local file.
     */
    public synchronized static void writeJsonToFile(File f, JSONObject jobj) {
    	if(jobj == null) {
    		Log.warning(TAG, "writeJsonToFile() called with no data -- bailing.");
    		return;
    	}
    	BufferedWriter writer = null;
    	File tmp = null;
        try {
        	if(f == null) {
        		// A null target, e.g. when storage is unavailable, goes through the IOException
        		// branch and is only logged.
        		throw new FileNotFoundException();
        	}
        	
        	File tmp_dir = f.getParentFile();
        	
        	// The temp file lives in the target's own directory so renameTo stays within one
        	// filesystem, where a rename can succeed.
        	tmp = File.createTempFile(TEMP_FILE_PREFIX, null, tmp_dir);
        	Log.verbose(TAG, "Writing to temp file: %s", tmp.getName());
        	
            writer = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(tmp), "UTF-8"), BUFFER_SIZE);
            writer.write(jobj.toString());
            // closed before the rename, so a failed write of the buffered data leaves the target
            writer.close();
         
            // replace the target file with the temp file
            if(tmp.renameTo(f)) {
            	Log.verbose(TAG, "Renamed file to: %s", f.getName());
            } else {
            	Log.warning(TAG, "Rename failed for: %s", tmp.getName());
            	GanUtil.trackEventCategory("other_errors", "rename_fail");
            	FileUtil.safeDelete(tmp);
            }
        } catch (IOException ioe) {
        	Log.warning(TAG, "IOException in writing file: %s", ioe.getMessage());
        	FileUtil.safeDelete(tmp);
        } catch (OutOfMemoryError oom) {
        	Log.warning(TAG, "OOM in writing file: %s", oom.getMessage());
        	FileUtil.safeDelete(tmp);
        } finally {
        	FileUtil.close(writer);
        }
    }


    /**
     * Takes the last four characters as the extension, dot included for three-letter ones:
     * "beep.mp3" keeps ".mp3" and appends it to the MD5 of the full name. soundUrl must be at
     * least four characters long.
     */
    public static String getHashedFilename(String soundUrl) {
     // grab the file extension on the back -- should be only 3 or 4 chars
     String ext = soundUrl.substring(soundUrl.length() -4, soundUrl.length());
     String hash = StringUtil.md5(soundUrl);
     String file = hash + ext;
     return FileUtil.getHashedFilePath("", file);
    }

    /**
     * Writes sound data from an input stream to the local cache.
     *
     * @param sound_name - the name of the sound file to copy to cache.
     * @param instream   - input stream of the sound file for fast copying.
     * @throws java.io.IOException
     */
    public static void copySoundToSDCard(String sound_name, InputStream instream)
            throws IOException {
        // the filename is hashed, so its leading characters are used as subdirectories
        StringBuilder sb = new StringBuilder(sound_name.substring(0, 4));
        sb.append("/");
        sb.append(sound_name.substring(4, 8));
        sb.append("/");
        sb.append(sound_name);
        sb.insert(0, getAudioCacheDirectory());
        String filename = sb.toString();
        File f = new File(filename);
        // An existing file is kept as is, and the stream is neither read nor closed in that case.
        if (!f.exists()) {
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            FileUtil.safeMkdirs(f.getParentFile());
            try {
                in = new BufferedInputStream(instream, BUFFER_SIZE);
                out = new BufferedOutputStream(new FileOutputStream(f), BUFFER_SIZE);
                byte[] buffer = new byte[BUFFER_SIZE];
                int sz;
                while ((sz = in.read(buffer, 0, BUFFER_SIZE)) > 0) {
                    out.write(buffer, 0, sz);
                }
                out.flush();
            } catch (IOException e) {
                // a partial file would count as cached from then on, so it is removed
                FileUtil.safeDelete(f);
                throw e;
            } finally {
            	// When a copy happens, the caller's stream is closed here along with the buffered
            	// wrappers.
            	FileUtil.close(instream);
                FileUtil.close(in);
                FileUtil.close(out);
            }
        }
    }
};
