/*
 * Wraps a JSON object that records when exercise data and audio were last downloaded, which app
 * version did the exercise update, and which audio files failed. The pro and lite apps keep
 * separate timestamp and version keys in the same object, and the constructor reads whichever set
 * FitnessFlowApplication.isProApp selects. The history is immutable: each static update method
 * writes into the JSON object returned by the old history and wraps the result in a new
 * DownloadHistory. getDaysSinceLastUpdate turns a stored timestamp into a day count that callers
 * compare with CacheUtil.UPDATE_PERIOD_DAYS.
 */
package com.ralvodor.fitnessflow.data;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.lib.models.abs.JSONBackedObject;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the "download history" of information for exercise audio
 * and exercise data.  Used to determine if audio/data should be
 * updated.
 */
public class DownloadHistory extends JSONBackedObject {

    private static final String TAG = DownloadHistory.class.getSimpleName();

    private static final String LAST_EXERCISE_UPDATE  = "last_exercise_update";
    private static final String LAST_EXERCISE_UPDATE_LITE  = "last_exercise_update_lite";

    private static final String LAST_AUDIO_UPDATE = "last_data_update";
    private static final String LAST_AUDIO_UPDATE_LITE = "last_data_update_lite";

    private static final String LAST_UPDATE_VERSION = "last_update_version";
    private static final String LAST_UPDATE_VERSION_LITE = "last_update_version_lite";

    /**
     * Required key: the constructor throws JSONException if it is missing, which is why
     * getEmptyHistory always writes an empty array.
     */
    private static final String AUDIO_ERRORS = "download_errors";

    private final String mLastExerciseDownload;
    private final String mLastAudioDownload;
    private final String mLastUpdateVersion;
    private final Set<String> mDownloadErrors;

    public DownloadHistory(String jsonStr) throws JSONException {
        this(new JSONObject(jsonStr));
    }

    public DownloadHistory(JSONObject json) throws JSONException {
        super(json);
        String key;
        boolean pro = FitnessFlowApplication.isProApp();

        key = getExerciseUpdateString(pro); 
        // A missing key and an explicit JSON null both become a null field, which
        // getDaysSinceLastUpdate treats as never updated.
        mLastExerciseDownload = json.isNull(key) ? null :
            json.optString(key);

        key = getVersionUpdateString(pro);
        mLastUpdateVersion = json.isNull(key) ? null :
            json.optString(key);

        key = getAudioUpdateString(pro);
        mLastAudioDownload = json.isNull(key) ? null :
            json.optString(key);

        // Collecting the array into a set means a filename that appears several times in the JSON
        // is held only once.
        mDownloadErrors = new HashSet<String>();
        JSONArray errors = json.getJSONArray(AUDIO_ERRORS);
        for(int i = 0; i < errors.length(); i++) {
            mDownloadErrors.add(errors.getString(i));
        }
    }

    private static String getExerciseUpdateString(boolean pro) {
        // The key is picked from isProApp at call time, so pro and lite installs never overwrite
        // each other's timestamps.
        return FitnessFlowApplication.isProApp() ? LAST_EXERCISE_UPDATE : LAST_EXERCISE_UPDATE_LITE;
    }

    private static String getVersionUpdateString(boolean pro) {
        return FitnessFlowApplication.isProApp() ? LAST_UPDATE_VERSION : LAST_UPDATE_VERSION_LITE;
    }

    private static String getAudioUpdateString(boolean pro) {
        return FitnessFlowApplication.isProApp() ? LAST_AUDIO_UPDATE : LAST_AUDIO_UPDATE_LITE;
    }

    public Set<String> getErrorSet() {
        return mDownloadErrors;
    }

    public int getDaysSinceLastAudioUpdate() {
        return getDaysSinceLastUpdate(mLastAudioDownload);
    }

    public int getDaysSinceLastExerciseUpdate() {
        return getDaysSinceLastUpdate(mLastExerciseDownload);
    }

    public String getLastUpdateVersion() {
        return mLastUpdateVersion;
    }

    private int getDaysSinceLastUpdate(String lastUpdate) {
        // UPDATE_PERIOD_DAYS + 1 is returned for a missing, unparseable or future timestamp.
        int daysSinceLastUpdate = CacheUtil.UPDATE_PERIOD_DAYS + 1;
        if(lastUpdate == null) {
            Log.debug(TAG, "No data for last update. Returning UPDATE_PERIOD_DAYS + 1.");
        } else {
            Date lastUpdateDate;
            try {
                lastUpdateDate = DateUtil.parseFullDateTime(lastUpdate);
            } catch (ParseException e) {
                GanUtil.trackEventCategory("other_errors", "parse_last_update", e.getMessage());
                return daysSinceLastUpdate;
            }
            Calendar lastUpdateCalendar = Calendar.getInstance();
            lastUpdateCalendar.setTime(lastUpdateDate);
            Calendar nowCalendar = Calendar.getInstance();
            // The day count comes from DateUtil.computeDaysBetween between the stored time and the
            // current time.
            daysSinceLastUpdate = DateUtil.computeDaysBetween(lastUpdateCalendar, nowCalendar);
            Log.debug(TAG, "It's been %d days since the last update.", daysSinceLastUpdate);
            // A negative count means the stored time is after now, for example after a clock
            // change, and it falls back to UPDATE_PERIOD_DAYS + 1.
            if(daysSinceLastUpdate < 0) {
                daysSinceLastUpdate = CacheUtil.UPDATE_PERIOD_DAYS + 1;
            }
        }
        return daysSinceLastUpdate;
    }

    /**
     * Sets only the exercise timestamp and the app version for the current variant; audio data and
     * errors are kept.
     */
    public static DownloadHistory updateLastExerciseDownload(final DownloadHistory oldHistory,
                                                             final Date lastUpdate,
                                                             final String appVersion)
            throws JSONException {
        boolean pro = FitnessFlowApplication.isProApp();
        JSONObject json = oldHistory.getJSONObject();
        String key;
        key = getExerciseUpdateString(pro);
        json.put(key, DateUtil.formatFullDateTime(lastUpdate));
        key = getVersionUpdateString(pro);
        json.put(key, appVersion);
        return new DownloadHistory(json);
    }

    /**
     * Update data in history
     * @param oldHistory old history
     * @param lastDownload most recent download date/time.  Null will not set value
     * @param audioErrors set of audio download errors.  Null will not set value
     * @throws JSONException on error making new history
     */
    public static DownloadHistory updateAudioErrors(final DownloadHistory oldHistory,
                                                    final Date lastDownload,
                                                    final Set<String> audioErrors)
            throws JSONException {
        String key = getAudioUpdateString(FitnessFlowApplication.isProApp());
        JSONObject json = oldHistory.getJSONObject();
        if(lastDownload != null) {
            json.put(key, DateUtil.formatFullDateTime(lastDownload));
        }
        if(audioErrors != null) {
            // New failures are added to the existing array as hashed filenames, not as the names
            // passed in.
            JSONArray errors = json.getJSONArray(AUDIO_ERRORS);
            Iterator<String> it = audioErrors.iterator();
            while(it.hasNext()) {
                String errorFilename = it.next();
                errors.put(CacheUtil.getHashedFilename(errorFilename));
            }
        }
        return new DownloadHistory(json);
    }

    /**
     * Builds a fresh history that keeps the exercise timestamps and versions of both variants and
     * drops both audio timestamps and all recorded errors. It returns null if the new JSON cannot
     * be built.
     */
    public static DownloadHistory clearAudioErrors(DownloadHistory old, Date now)
            throws JSONException {
        JSONObject json = old.getJSONObject();
        JSONObject newJson;
        try {
            newJson = getEmptyHistory().getJSONObject();
            newJson.put(LAST_EXERCISE_UPDATE, json.optString(LAST_EXERCISE_UPDATE));
            newJson.put(LAST_EXERCISE_UPDATE_LITE, json.optString(LAST_EXERCISE_UPDATE_LITE));
            newJson.put(LAST_UPDATE_VERSION, json.optString(LAST_UPDATE_VERSION));
            newJson.put(LAST_UPDATE_VERSION_LITE, json.optString(LAST_UPDATE_VERSION_LITE));
        } catch(JSONException je) {
            GanUtil.trackEventCategory("other_errors", "clear_audio_errors");
            return null;
        }
        return new DownloadHistory(newJson);
    }

    /**
     * Produces the smallest valid history: only an empty error array, so every timestamp reads as
     * null.
     */
    public static DownloadHistory getEmptyHistory() throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        json.put(AUDIO_ERRORS, jsonArray);
        return new DownloadHistory(json);
    }
}
