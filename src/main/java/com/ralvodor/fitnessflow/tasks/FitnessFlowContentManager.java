/*
 * Loads bundled exercises and their sounds from app resources, downloads an exercise list through
 * a loader and listener pair, and queues exercise and generic sounds on one shared sound
 * downloader. Downloaded exercises are kept by id. A low-priority thread counts each exercise's
 * required sounds, and download callbacks count them down until the exercise is reported ready
 * through ContentManagerUpdates. Equipment and body-area maps index exercise ids so prepared
 * exercises can be filtered. Callbacks from a downloader or listener that is no longer current are
 * dropped by identity checks, and cancel() and reset() clear state so a new run can begin.
 */
package com.ralvodor.fitnessflow.tasks;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.app.FitnessFlowService;
import com.ralvodor.fitnessflow.data.DownloadHistory;
import com.ralvodor.fitnessflow.data.FilterScopes;
import com.ralvodor.fitnessflow.data.FitnessFlowExercise;
import com.ralvodor.fitnessflow.data.FitnessFlowExerciseList;
import com.ralvodor.fitnessflow.data.FitnessFlowSound;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.fitnessflow.utils.ResourceUtil;
import com.ralvodor.lib.Constants;
import com.ralvodor.lib.net.HttpResponseExceptionWithContent;
import com.ralvodor.lib.utils.FileUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.ThreadUtil;

import java.net.URI;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Manages download and loading of exercises, precached exercises,
 * and sounds.
 */
public class FitnessFlowContentManager {
    public static final String TAG = FitnessFlowContentManager.class.getSimpleName();

    private final Context mContext;
    private final ContentManagerUpdates mCallbacks;
    /**
     * Checked before each outgoing notification so that nothing is reported after cancel(); only
     * reset() clears it again.
     */
    private final AtomicBoolean mCancelled;
    /**
     * Set by each of the three download entry points and cleared only by reset().
     */
    private final AtomicBoolean mStarted;
    /**
     * Holds the current downloader, or null when no sound download is active. Each download
     * callback compares its downloader argument with this value and ignores calls from any other
     * instance.
     */
    private final AtomicReference<FitnessFlowSoundDownloader> mSoundDownloader;
    /**
     * Keys of sounds that failed with HTTP 403 during the current run. It is a synchronized set
     * because download callbacks add to it while other code flushes and clears it.
     */
    private final Set<String> mSoundDownloadErrors;

    ///// Require synchronization
    private final AtomicReference<Set<String>> mSoundErrorHistory;
    // mapping from exerciseId to downloaded exercises
    private final Map<Integer, FitnessFlowExercise> mDownloadedExercises;
    // exercises that have sounds that are still loading
    private final HashSet<FitnessFlowExercise> mLoadingExercises;
    ///// end require synchronization

    private final EnumMap<FilterScopes.EquipmentScopes, LinkedHashSet<Integer>> mExercisesByEquipment;
    /**
     * Together with the equipment map above, holds one insertion-ordered set of exercise ids per
     * enum scope. initScopeMaps() creates an entry for every enum value, so
     * addExercisesToScopeLists() can add through get() without a null check.
     */
    private final EnumMap<FilterScopes.BodyScopes, LinkedHashSet<Integer>> mExercisesByBodyArea;

    /**
     * Non-null while an exercise list download is pending. Both list callbacks set it to null, and
     * onSoundDownloadingComplete() uses that null to decide that the whole content download has
     * finished.
     */
    private FitnessFlowExerciseLoader mExerciseLoader;
    /**
     * Acts as the token for the current list request: loader callbacks whose listener is not this
     * exact instance are ignored.
     */
    private FitnessFlowExerciseLoaderListener mExerciseLoaderListener;

    // maps sound file names to AssetFileDescriptors.
    private final Map<String, AssetFileDescriptor> mPrecachedSounds;

    // preloaded exercise objects which match those contained in the assets directory
    private final Set<FitnessFlowExercise> mPrecachedExercises;
    /**
     * Null when the rest exercise JSON cannot be parsed, and getRestExercise() passes that null to
     * callers.
     */
    private final FitnessFlowExercise mRestExercise;

    //////////////////////////////////////////
    public static interface ContentManagerUpdates {
        // an ExerciseList has been loaded, or null if none can be used
        public void onExerciseListLoaded(List<FitnessFlowExercise> exercises);
        // notification that the exercise is ready to be used
        public void onExerciseReady(FitnessFlowExercise exercise);
        // notification that all downloadable exercises are ready to be used
        public void onAllExercisesReady();
        // a new sound file is now available
        public void onSoundReady(FitnessFlowSound sound);
        // downloading of all available content (exercises, sounds, etc) completed
        public void onContentDownloadComplete();
    }

    //////////////////////////////////////////
    public FitnessFlowContentManager(Context context, ContentManagerUpdates callbacks) {
        mContext = context;
        mCallbacks = callbacks;
        mCancelled = new AtomicBoolean(false);
        mStarted = new AtomicBoolean(false);
        mSoundDownloader = new AtomicReference<FitnessFlowSoundDownloader>();
        // Wrapped in a synchronized set because download callbacks add to it from the downloader's
        // threads.
        mSoundDownloadErrors = Collections.synchronizedSet(new HashSet<String>());
        mSoundErrorHistory = new AtomicReference<Set<String>>();

        // synchronize access to these:
        mDownloadedExercises = new HashMap<Integer, FitnessFlowExercise>();

        // Has no lock of its own; every access is made while holding the mDownloadedExercises
        // monitor.
        mLoadingExercises = new HashSet<FitnessFlowExercise>();
        // Both EnumMaps start empty and get one id set per scope in initScopeMaps() at the end of
        // the constructor.
        mExercisesByEquipment = new EnumMap<FilterScopes.EquipmentScopes, LinkedHashSet<Integer>>(FilterScopes.EquipmentScopes.class);
        mExercisesByBodyArea = new EnumMap<FilterScopes.BodyScopes, LinkedHashSet<Integer>>(FilterScopes.BodyScopes.class);

        // initialze pre-cached exercises
        mPrecachedSounds = Collections.unmodifiableMap(ResourceUtil.initPrecachedSounds(mContext.getResources()));
        // Must run after mPrecachedSounds is assigned, because loadPrecachedExercises() attaches
        // sounds looked up in that map.
        mPrecachedExercises = Collections.unmodifiableSet(loadPrecachedExercises());
        mRestExercise = loadRestExercise();

        // Runs last because it indexes mPrecachedExercises, which is assigned two lines above.
        initScopeMaps();
    }

    // reset state of system, e.g. clear all loaded exercises
    public void reset() {
        // Drops the reference without calling cancel() on the old downloader. Any later callbacks
        // from it fail the identity check and are ignored.
        mSoundDownloader.set(null);
        mSoundDownloadErrors.clear();
        mExerciseLoader = null;
        mExerciseLoaderListener = null;
        synchronized (mDownloadedExercises) {
            mDownloadedExercises.clear();
            mLoadingExercises.clear();
        }
        // Precached exercise objects are reused across runs, so their sound lists are rebuilt to
        // hold only the bundled sounds.
        resetPrecachedExerciseSounds();
        // Rebuilding the scope maps removes every downloaded id and leaves only the precached
        // ones.
        initScopeMaps();
        mStarted.set(false);
        mCancelled.set(false);
    }

    private Set<FitnessFlowExercise> loadPrecachedExercises() {
        Resources resources = mContext.getResources();
        // Reads the bundled JSON list; its sounds come from the assets indexed in
        // mPrecachedSounds.
        String jsonStr = ResourceUtil.readRawTextFile(resources, R.raw.precached_exercise_json);

        Set<FitnessFlowExercise> exerciseSet = new HashSet<FitnessFlowExercise>();
        try {
            // If parsing throws partway through, the exercises added before the failure are kept
            // and returned, so the result may be partial or empty.
            FitnessFlowExerciseList exerciseList = new FitnessFlowExerciseList(new JSONObject(jsonStr));
            for (FitnessFlowExercise exercise : exerciseList) {
                // Each exercise gets its bundled title, setup and short description sounds before
                // it enters the set.
                initPrecachedExerciseSounds(exercise);
                exerciseSet.add(exercise);
            }
        } catch (JSONException je) {
            Log.error(TAG, "JSON exception inflating precached exercises: %s", je.getMessage());
            GanUtil.trackEventCategory("service_errors", "json_inflate_precached", je.getMessage());
        } catch (ParseException pe) {
            Log.error(TAG, "Parse exception inflating precached exercises: %s", pe.getMessage());
            GanUtil.trackEventCategory("service_errors", "parse_inflate_precached", pe.getMessage());
        }

        Log.verbose(TAG, "Found %d precached exercises", exerciseSet.size());
        return exerciseSet;
    }

    private FitnessFlowExercise loadRestExercise() {
        Resources resources = mContext.getResources();

        FitnessFlowExercise exercise = null;
        try {
            String jsonStr = ResourceUtil.readRawTextFile(resources, R.raw.rest_exercise_json);
            // Returns null when the JSON is malformed, because exercise stays null and the catch
            // only logs and tracks the error.
            exercise = new FitnessFlowExercise(jsonStr, false);
        } catch (JSONException je) {
            Log.error(TAG, "JsonException reading file: %s", je.getMessage());
            GanUtil.trackEventCategory("service_errors", "json_rest_exercise");
        }
        return exercise;
    }

    private void initScopeMaps() {
        // init exercise equipment scope sets
        mExercisesByEquipment.clear();
        // Each scope gets its own empty LinkedHashSet, so later iteration follows insertion order.
        for (FilterScopes.EquipmentScopes scope : FilterScopes.EquipmentScopes.values()) {
            LinkedHashSet<Integer> linkedSet = new LinkedHashSet<Integer>();
            mExercisesByEquipment.put(scope, linkedSet);
        }

        // init exercise body area scope sets
        mExercisesByBodyArea.clear();
        for (FilterScopes.BodyScopes scope : FilterScopes.BodyScopes.values()) {
            LinkedHashSet<Integer> linkedSet = new LinkedHashSet<Integer>();
            mExercisesByBodyArea.put(scope, linkedSet);
        }
        // Re-adds the precached ids so filtering works before any download has finished.
        addExercisesToScopeLists(mPrecachedExercises);
    }

    // get pre-loaded loaded exercises mapped from their unique IDs
    public void getPreparedExercises(Map<Integer, FitnessFlowExercise> exerciseMap) {
        // The caller's map is emptied and refilled. Precached entries go in first, so a downloaded
        // exercise with the same id replaces its precached entry.
        exerciseMap.clear();
        // get precached exercises
        for (FitnessFlowExercise exercise : mPrecachedExercises) {
            exerciseMap.put(exercise.getId(), exercise);
        }
        synchronized (mDownloadedExercises) {
            // add downloaded exercises whose required sounds have all been loaded
            for (FitnessFlowExercise exercise : mDownloadedExercises.values()) {
                // Only downloaded exercises whose required-sound count has reached zero count as
                // prepared; exercises still waiting on sounds are left out.
                if (exercise.getNumSoundsToLoad() == 0) {
                    exerciseMap.put(exercise.getId(), exercise);
                }
            }
        }
    }

    // get pre-loaded loaded exercises mapped from their unique IDs which match filter constraints
    public void getPreparedExercises(Map<Integer, FitnessFlowExercise> exerciseMap, Set<FilterScopes.EquipmentScopes> equipmentScopes, Set<FilterScopes.BodyScopes> bodyScopes) throws FilterScopes.FilterException {
        // Filters a temporary copy and changes the caller's map only on success. For example,
        // prepared ids {1,2,3}, equipment scopes {A,B} with A={1,2} and B={5}, and body scope
        // X={2,3} give {1,2} after the equipment step and {2} after the body step.
        Map<Integer, FitnessFlowExercise> preparedExercises = new HashMap<Integer, FitnessFlowExercise>();
        getPreparedExercises(preparedExercises);
        // An empty scope set means no filter for that category. Within a category the scopes are
        // unioned, and the two categories are intersected.
        if (equipmentScopes.size() > 0) {
            preparedExercises.keySet().retainAll(getExercisesForEquipmentScopes(equipmentScopes));
        }
        if (bodyScopes.size() > 0) {
            preparedExercises.keySet().retainAll(getExercisesForBodyScopes(bodyScopes));
        }

        // Throwing here leaves the caller's map unchanged, because the clear happens only after
        // this check.
        if (preparedExercises.size() == 0) {
            throw new FilterScopes.FilterException("No exercises match filter criteria");
        }
        exerciseMap.clear();
        exerciseMap.putAll(preparedExercises);
    }

    private void addExercisesToScopeLists(Collection<FitnessFlowExercise> exercises) {
        // Logs start and end times in milliseconds to time the indexing pass.
        Log.verbose(TAG, "Determining scopes. Start: " + (System.nanoTime() / Constants.NANOSECONDS_PER_MS));
        for (FitnessFlowExercise exercise : exercises) {
            Set<FilterScopes.EquipmentScopes> equipmentScopes = exercise.getEquipmentScopes();
            for (FilterScopes.EquipmentScopes scope : equipmentScopes) {
                // The id set exists for every enum value because initScopeMaps() created them all.
                // A set ignores repeated ids, so indexing the same exercise twice changes nothing.
                LinkedHashSet<Integer> scopesList = mExercisesByEquipment.get(scope);
                scopesList.add(exercise.getId());
            }

            Set<FilterScopes.BodyScopes> bodyScopes = exercise.getBodyScopes();
            for (FilterScopes.BodyScopes scope : bodyScopes) {
                LinkedHashSet<Integer> scopesList = mExercisesByBodyArea.get(scope);
                scopesList.add(exercise.getId());
            }
        }
        Log.verbose(TAG, "Scopes determined. End: " + (System.nanoTime() / Constants.NANOSECONDS_PER_MS));
    }

    private Set<Integer> getExercisesForEquipmentScopes(Set<FilterScopes.EquipmentScopes> equipmentScopes) {
        Set<Integer> exercises = new LinkedHashSet<Integer>();

        // Returns the union of the ids in all requested scopes; a scope with no entry adds
        // nothing.
        for (FilterScopes.EquipmentScopes scope : equipmentScopes) {
            Set<Integer> scopeSet = mExercisesByEquipment.get(scope);
            if (scopeSet != null) {
                exercises.addAll(scopeSet);
            }
        }
        return exercises;
    }

    private Set<Integer> getExercisesForBodyScopes(Set<FilterScopes.BodyScopes> bodyScopes) {
        Set<Integer> exercises = new LinkedHashSet<Integer>();

        // Same union rule as the equipment lookup, applied to body areas.
        for (FilterScopes.BodyScopes scope : bodyScopes) {
            Set<Integer> scopeSet = mExercisesByBodyArea.get(scope);
            if (scopeSet != null) {
                exercises.addAll(scopeSet);
            }
        }

        return exercises;
    }

    public FitnessFlowExercise getRestExercise() {
        return mRestExercise;
    }

    /**
     * Returns the unmodifiable map built in the constructor.
     */
    public Map<String, AssetFileDescriptor> getPrecachedSounds() {
        return mPrecachedSounds;
    }

    //////////////////////////////////////////////////////

    public void downloadPrecachedExerciseSounds() {
        Log.info(TAG, "downloadPrecachedExerciseSounds()");
        mStarted.set(true);
        // Reuses an existing downloader, so several download calls share one queue and one loaded
        // error history.
        if (mSoundDownloader.get() == null) {
            createSoundDownloader();
        }

        for (FitnessFlowExercise exercise : mPrecachedExercises) {
            // Passing true skips sounds whose hashed file name is in the loaded error history.
            Set<FitnessFlowSound> soundSet = getSoundsToDownloadForExercise(exercise, true);
            addSoundsToLoader(soundSet);
        }

        // Reads the reference again instead of keeping a local copy. If cancel() cleared it in the
        // meantime, nothing is started.
        FitnessFlowSoundDownloader downloader = mSoundDownloader.get();
        if (downloader != null) {
            downloader.start();
        }
    }

    // helper method to get all sounds for a specific Exercise into a set that can be fed
    // into the mSoundDownloader object at once
    private Set<FitnessFlowSound> getSoundsToDownloadForExercise(FitnessFlowExercise exercise,
                                                                 boolean checkErrors) {
        // The order of the five types here does not set the download order;
        // getPriorityForSoundType() assigns each sound's priority.
        Set<FitnessFlowSound> soundSet = new HashSet<FitnessFlowSound>();
        addExerciseSoundsOfTypeToSet(soundSet, exercise,
                FitnessFlowSound.SoundType.TITLE, checkErrors);
        addExerciseSoundsOfTypeToSet(soundSet, exercise,
                FitnessFlowSound.SoundType.SETUP, checkErrors);
        addExerciseSoundsOfTypeToSet(soundSet, exercise,
                FitnessFlowSound.SoundType.SHORT_DESC, checkErrors);
        addExerciseSoundsOfTypeToSet(soundSet, exercise,
                FitnessFlowSound.SoundType.MOTIVATION, checkErrors);
        addExerciseSoundsOfTypeToSet(soundSet, exercise,
                FitnessFlowSound.SoundType.TIP, checkErrors);
        return soundSet;
    }

    // helper method to add all sounds for an Exercise for a specific SoundType to a
    // set to download at once
    private void addExerciseSoundsOfTypeToSet(Set<FitnessFlowSound> soundSet, FitnessFlowExercise exercise, FitnessFlowSound.SoundType type, boolean checkErrors) {
        int numSounds = FitnessFlowSound.getNumSoundsOfType(type);
        // Sound indices are 1-based. For example, a type with three sounds yields URIs for indices
        // 1, 2 and 3.
        for (int i = 1; i <= numSounds; i++) {
            String uri = ResourceUtil.getSoundUriString(mContext.getResources(), type,
                    exercise.getId(), i);
            // With checkErrors false, every index is added. Otherwise a sound is skipped when its
            // hashed file name is in the error history.
            if (!checkErrors || !isInSoundErrorHistory(CacheUtil.getHashedFilename(uri))) {
                FitnessFlowSound sound = new FitnessFlowSound(uri, exercise.getId(), type);
                soundSet.add(sound);
            }
        }
    }

    // helper method to add a set of sounds to the mSoundDownloader object.
    private void addSoundsToLoader(Set<FitnessFlowSound> soundSet) {
        FitnessFlowSoundDownloader downloader = mSoundDownloader.get();
        // Does nothing when no downloader exists, so the sounds are dropped rather than kept for
        // later.
        if (downloader != null) {
            for (FitnessFlowSound sound : soundSet) {
                downloader.addSound(sound, getPriorityForSoundType(sound.getType()));
            }
        }

    }

    // count of sounds that have to be loaded for an exercise to be considered ready
    private int countRequiredSoundsInSet(Set<FitnessFlowSound> soundSet) {
        int count = 0;
        for (FitnessFlowSound sound : soundSet) {
            // Only types that FitnessFlowSound.SoundType marks as required are counted; other
            // types still download but never hold an exercise back.
            if (FitnessFlowSound.SoundType.isRequiredSoundType(sound.getType())) {
                count++;
            }
        }
        return count;
    }

    public void downloadGenericSounds() {
        Log.info(TAG, "downloadGenericSounds()");
        mStarted.set(true);
        // Same create-if-absent rule as downloadPrecachedExerciseSounds(), so the two calls can
        // share one downloader.
        if (mSoundDownloader.get() == null) {
            createSoundDownloader();
        }

        // Generic sounds are queued before start() so the downloader has work as soon as it runs.
        addGenericSoundsToLoader();
        FitnessFlowSoundDownloader downloader = mSoundDownloader.get();
        if (downloader != null) {
            downloader.start();
        }
    }

    private void addGenericSoundsToLoader() {
        addGenericArrayToLoader(R.array.early_motivation_sounds, FitnessFlowSound.SoundType.GENERIC_EARLY);
        addGenericArrayToLoader(R.array.mid_motivation_sounds, FitnessFlowSound.SoundType.GENERIC_MID);
        addGenericArrayToLoader(R.array.late_motivation_sounds, FitnessFlowSound.SoundType.GENERIC_LATE);
    }

    private void addGenericArrayToLoader(int soundArrayId, FitnessFlowSound.SoundType soundType) {
        Resources res = mContext.getResources();
        // Each string in the resource array becomes one URI, and all sounds from one array share
        // the soundType passed in.
        String[] sounds = res.getStringArray(soundArrayId);
        FitnessFlowSoundDownloader downloader = mSoundDownloader.get();
        if (downloader != null) {
            for (String s : sounds) {
                String uri = ResourceUtil.getGenericSoundUriString(res, s);
                if (!isInSoundErrorHistory(CacheUtil.getHashedFilename(uri))) {
                    // Exercise id -1 ties the sound to no exercise. Unless an exercise has that
                    // id, onSoundDownloaded() passes it straight to onSoundReady().
                    FitnessFlowSound sound = new FitnessFlowSound(uri, -1, soundType);
                    downloader.addSound(sound, getPriorityForSoundType(sound.getType()));
                }
            }
        }
    }

    public void cancel() {
        // The flag is set first so callbacks running at the same time suppress their
        // notifications.
        mCancelled.set(true);
        mExerciseLoader = null;
        // Clearing the listener makes any loader callback that is still pending fail its identity
        // check.
        mExerciseLoaderListener = null;
        cancelSoundLoading();
    }

    public boolean isStarted() {
        return mStarted.get();
    }

    public boolean isCancelled() {
        return mCancelled.get();
    }

    //////////////////////////////////////////////
    private final FitnessFlowSoundDownloader.SoundDownloadUpdates mSoundDownloadUpdates;
    private final FitnessFlowExerciseLoaderListener.ExerciseLoaderUpdates mExerciseLoaderCallbacks;

    private void createSoundDownloader() {
        // The new downloader reports to mSoundDownloadUpdates. The instance initializer below has
        // already assigned that field, because initializer blocks run before the constructor body.
        mSoundDownloader.set(new FitnessFlowSoundDownloader(mSoundDownloadUpdates));
        DownloadHistory history = CacheUtil.getDownloadHistory();
        // Error history older than UPDATE_PERIOD_DAYS days is discarded and the stored audio errors cleared, so
        // every sound previously marked as failing is attempted again.
        if (history != null && history.getDaysSinceLastAudioUpdate() > CacheUtil.UPDATE_PERIOD_DAYS) {
            CacheUtil.clearAudioErrors();
            history = null;
        }
        // A null history leaves the error set null, which isInSoundErrorHistory() treats as
        // nothing to skip.
        mSoundErrorHistory.set(history == null ? null : history.getErrorSet());
    }

    private void cancelSoundLoading() {
        FitnessFlowSoundDownloader downloader = mSoundDownloader.get();
        if (downloader != null) {
            downloader.cancel();
            // Clearing the reference makes any later callbacks from the cancelled downloader fail
            // the identity check.
            mSoundDownloader.set(null);
        }

        if (mSoundDownloadErrors.size() > 0) {
            // Errors gathered before cancellation are still saved, here with a null date, while
            // the completion path passes the current date.
            CacheUtil.updateAudioErrors(null, mSoundDownloadErrors);
        }

        // Without a history, later queueing skips no sounds until createSoundDownloader() loads
        // the history again.
        mSoundErrorHistory.set(null);
    }

    {
        mSoundDownloadUpdates = new FitnessFlowSoundDownloader.SoundDownloadUpdates() {
            @Override
            public void onSoundDownloaded(FitnessFlowSoundDownloader downloader, FitnessFlowSound sound) {
                // Ignores callbacks from a downloader that cancel() or reset() has already
                // replaced or dropped.
                if (downloader != mSoundDownloader.get()) {
                    Log.verbose(TAG, "Downloader out of sync -- ignoring.");
                    return;
                }

                // Holds the lock across the lookup and the update so the background counting pass
                // cannot interleave with them.
                synchronized (mDownloadedExercises) {
                    if (mDownloadedExercises.containsKey(sound.getExerciseId())) {
                        // updateDownloadedExercises() takes the same monitor again, which Java
                        // allows because monitors are reentrant.
                        updateDownloadedExercises(sound, true);
                    } else if (!mCancelled.get()) {
                        // sound was downloaded, but it's for an exercise that has not been downloaded,
                        // e.g. a generic or precached exercise sound
                        mCallbacks.onSoundReady(sound);
                    }
                }
            }

            @Override
            public void onSoundDownloadFailed(FitnessFlowSoundDownloader downloader, FitnessFlowSound sound, Throwable t) {
                if (downloader != mSoundDownloader.get()) {
                    Log.verbose(TAG, "Downloader out of sync -- ignoring.");
                    return;
                }

                if (t instanceof HttpResponseExceptionWithContent) {
                    // SC_FORBIDDEN error codes are recorded as sound errors so the audio file
                    // is skipped on later downloads
                    int status = ((HttpResponseExceptionWithContent) t).getStatusCode();
                    // Only SC_FORBIDDEN responses are remembered, by sound key. They are written to the
                    // cache with the other errors when downloading completes or is cancelled, and
                    // on a later run isInSoundErrorHistory() skips them.
                    if (status == HttpStatus.SC_FORBIDDEN) {
                        mSoundDownloadErrors.add(sound.getKey());
                    } else {
                        // HTTP failures other than 403 are tracked every time but not recorded as
                        // sound errors, so those sounds are tried again on later runs.
                        GanUtil.trackEventCategory("sound_loader", t.getClass().getSimpleName(), String.valueOf(status));
                    }
                } else {
                    // only track a sample of other failures
                    if (FitnessFlowService.getRandomInt(50) == 0)  {
                        GanUtil.trackEventCategory("sound_loader", t.getClass().getSimpleName(), t.getMessage());
                    }
                }

                synchronized (mDownloadedExercises) {
                    if (mDownloadedExercises.containsKey(sound.getExerciseId())) {
                        Log.verbose(TAG, "Sound download failed for %s. Updating exercise %d", sound.getKey(), sound.getExerciseId());
                        // A failed required sound still counts down its exercise, so the exercise
                        // can become ready even though that sound is missing.
                        updateDownloadedExercises(sound, false);
                    }
                }
            }

            @Override
            public void onSoundDownloadingComplete(FitnessFlowSoundDownloader downloader) {
                Log.debug(TAG, "onSoundDownloadingComplete()");
                if (downloader != mSoundDownloader.get()) {
                    Log.verbose(TAG, "Downloader out of sync -- ignoring.");
                    return;
                }
                // On cancellation the errors are not written here, because cancelSoundLoading()
                // has already saved them.
                if (mCancelled.get()) {
                    Log.info(TAG, "Load cancelled -- ignoring.");
                    return;
                }

                // Saves this run's 403 errors together with the current date.
                CacheUtil.updateAudioErrors(new Date(), mSoundDownloadErrors);
                // Clearing these makes the next download call create a new downloader and reload
                // the error history.
                mSoundDownloader.set(null);
                mSoundErrorHistory.set(null);
                mSoundDownloadErrors.clear();
                if (mExerciseLoader == null) {
                    // this means that exercises list downloading has completed, so onContentDownloadComplete()
                    // is safe to call.
                    // If *not* set to null, it means that we are waiting on exercises to download,
                    // and this is not the time to call onContentDownloadComplete()
                    mCallbacks.onContentDownloadComplete();
                }
            }
        };

        mExerciseLoaderCallbacks = new FitnessFlowExerciseLoaderListener.ExerciseLoaderUpdates() {

            @Override
            public void makeRemoteCall(URI dataUri, boolean cacheResponse, FitnessFlowExerciseLoaderListener listener) {
                // The loader callbacks assume main-thread use; the assertion enforces it.
                ThreadUtil.assertOnMain();
                // A listener from an earlier downloadExercises() call is stale, so its request is
                // dropped.
                if (listener != mExerciseLoaderListener) {
                    return;
                }

                if (!mCancelled.get()) {
                    // No request is made after cancel(); cancel() has also cleared
                    // mExerciseLoader.
                    mExerciseLoader.executeRemoteCall(dataUri, cacheResponse);
                }
            }

            @Override
            public void onExerciseListLoaded(FitnessFlowExerciseList result, FitnessFlowExerciseLoaderListener listener, boolean fromRemote) {
                ThreadUtil.assertOnMain();
                // Results from a superseded listener are discarded without notifying anyone.
                if (listener != mExerciseLoaderListener) {
                    Log.info(TAG, "handleLoadSuccess().  Download out of sync -- ignoring download.");
                    return;
                }

                if (mCancelled.get()) {
                    Log.info(TAG, "onExerciseListLoadFailed(). Load cancelled -- ignoring.");
                    return;
                }
                Log.verbose(TAG, "Processing exercise list result");
                // Cleared before notifying, so onSoundDownloadingComplete() sees that the list
                // phase is over.
                mExerciseLoader = null;
                mExerciseLoaderListener = null;

                // returned loaded exercises if the external storage volume is available
                if (FileUtil.externalStorageIsAvailable() && result != null && result.size() > 0) {
                    // Only remote results update the download history, so loading a cached list
                    // does not extend the refresh window.
                    if (fromRemote) {
                        // update last download date and version
                        CacheUtil.updateLastExerciseDownload(new Date(),
                                FitnessFlowApplication.getApplicationVersion(mContext));
                    }
                    // The list is reported before processing begins, so receivers get it before
                    // any onExerciseReady() calls for its exercises.
                    mCallbacks.onExerciseListLoaded(result);
                    processDownloadedExercises(result);
                } else {
                    // storage volume unavailable or no exercises loaded
                    Log.debug(TAG, "Can't use exercise list -- ignoring.");
                    mCallbacks.onExerciseListLoaded(null);
                    // With no downloader active, completion is reported at once. Otherwise it is
                    // left to onSoundDownloadingComplete() once the queue empties.
                    FitnessFlowSoundDownloader downloader = mSoundDownloader.get();
                    if (downloader == null) {
                        // nothing loading, so notify callbacks that the loading process is complete
                        mCallbacks.onContentDownloadComplete();
                    } else {
                        // mark downloader to shutdown once loading is complete; that is the
                        // SoundDownloadUpdates.onSoundDownloadingComplete() method will be called
                        downloader.shutdownWhenFinished();
                    }
                }
            }

            @Override
            public void onExerciseListLoadFailed(FitnessFlowExerciseLoaderListener listener) {
                ThreadUtil.assertOnMain();
                if (listener != mExerciseLoaderListener) {
                    Log.info(TAG, "onExerciseListLoadFailed().  Download out of sync with ExerciseService state -- ignoring error.");
                    return;
                }

                if (mCancelled.get()) {
                    Log.info(TAG, "onExerciseListLoadFailed(). Load cancelled -- ignoring.");
                    return;
                }
                Log.debug(TAG, "Done Preparing Exercise Loading - Failure!");
                // Cleared for the same reason as in onExerciseListLoaded(): mExerciseLoader being
                // null marks the list phase as finished.
                mExerciseLoader = null;
                mExerciseLoaderListener = null;

                // A failed load is reported the same way as an unusable list: null, followed by
                // the same completion handling.
                mCallbacks.onExerciseListLoaded(null);
                FitnessFlowSoundDownloader downloader = mSoundDownloader.get();
                if (downloader == null) {
                    mCallbacks.onContentDownloadComplete(); // mark task complete
                } else {
                    downloader.shutdownWhenFinished();
                }
            }
        };
    }

    //////////////////////////////////////////
    public void downloadExercises(String dataUrl) {
        Log.info(TAG, "downloadExercises().");
        mStarted.set(true);
        // only download exercises if exercise update list is out of date

        boolean updateExerciseList = true;
        // Reads the stored history to decide whether a fresh remote fetch is needed.
        DownloadHistory history = CacheUtil.getDownloadHistory();
        // The exercise list is refetched unless the last update is at most UPDATE_PERIOD_DAYS days old and was
        // made by this same app version. A version change always forces a refresh.
        if (history != null && history.getDaysSinceLastExerciseUpdate() <= CacheUtil.UPDATE_PERIOD_DAYS) {
            String appVersion = FitnessFlowApplication.getApplicationVersion(mContext);
            // A missing stored version never matches, so the list is fetched again.
            if (appVersion.equals(history.getLastUpdateVersion())) {
                updateExerciseList = false;
            }
        }

        // The listener is built first because the loader is constructed with it. Replacing both
        // makes callbacks from any earlier request stale.
        mExerciseLoaderListener = new FitnessFlowExerciseLoaderListener(mExerciseLoaderCallbacks, updateExerciseList);
        mExerciseLoader = new FitnessFlowExerciseLoader(mExerciseLoaderListener, dataUrl, updateExerciseList);
    }

    public Set<Integer> getDownloadedExerciseIds() {
        synchronized (mDownloadedExercises) {
            // Returns the map's live key view, not a copy, so it reflects later puts and clears.
            return mDownloadedExercises.keySet();
        }
    }

    private void processDownloadedExercises(FitnessFlowExerciseList result) {
        // Ids are indexed by scope before the exercises are stored, so filtering sees them as soon
        // as they become prepared.
        addExercisesToScopeLists(result);
        synchronized (mDownloadedExercises) {
            for (FitnessFlowExercise exercise : result) {
                // A repeated id replaces the earlier exercise object.
                mDownloadedExercises.put(exercise.getId(), exercise);
            }
        }

        // process the downloaded exercises on a low priority background thread
        Thread processThread = new Thread(mProcessDownloadedExercisesRunnable);
        // Counting and queueing run on a separate low-priority thread rather than on the calling
        // thread.
        processThread.setPriority(Thread.MIN_PRIORITY);
        processThread.start();
    }

    // runnable to loop over downloaded exercises and:
    // set the correct value for exercise.getNumSoundsToLoad() so that exercises without
    // required sounds to load are reported ready right away
    // queue the sounds of each exercise for download
    private final Runnable mProcessDownloadedExercisesRunnable = new Runnable() {
        @Override
        public void run() {
            Log.debug(TAG, "mProcessDownloadedExercisesRunnable.");
            // Sounds are collected here and queued only after the lock is released.
            Set<FitnessFlowSound> soundsToDownload = new HashSet<FitnessFlowSound>();
            // The whole counting pass holds the lock, so sound callbacks wait until every exercise
            // has its count set.
            synchronized (mDownloadedExercises) {
                for (FitnessFlowExercise exercise : mDownloadedExercises.values()) {
                    // for each exercise, first check for sounds that have not previously been
                    // marked as unable-to-download
                    Set<FitnessFlowSound> exerciseSounds = getSoundsToDownloadForExercise(exercise, true);
                    if (exerciseSounds.size() == 0) {
                        // finally, if this exercise has previously been marked as unable-to-download
                        // get exercise sounds *without* checking for previous errors.  This will
                        // force an attempt to load the sound once
                        exerciseSounds = getSoundsToDownloadForExercise(exercise, false);
                    }
                    // For example, three required sounds in the set give a count of 3 and put the
                    // exercise in mLoadingExercises. Each required sound callback then lowers the
                    // count by one.
                    int n = countRequiredSoundsInSet(exerciseSounds);
                    exercise.setNumSoundsToLoad(n);
                    // An exercise with no required sounds is ready at once and never enters
                    // mLoadingExercises.
                    if (n <= 0) {
                        if (!mCancelled.get()) { // no required sounds to load, exercise is finished
                            mCallbacks.onExerciseReady(exercise);
                        }

                    } else {
                        mLoadingExercises.add(exercise);
                    }
                    soundsToDownload.addAll(exerciseSounds);
                }

                Log.debug(TAG, "Done processing downloaded exercises!");
                // Fires only when no exercise is waiting. Otherwise notifyExerciseReady() fires
                // onAllExercisesReady() when the last waiting exercise is removed.
                if (mLoadingExercises.isEmpty() && !mCancelled.get()) {
                    mCallbacks.onAllExercisesReady();
                    // With nothing to download there will be no onSoundDownloadingComplete(), so
                    // completion is reported here.
                    if (soundsToDownload.size() == 0) {
                        // there are no sounds to load, so content downloading is complete
                        mCallbacks.onContentDownloadComplete();

                    }
                }
            }
            if (!mCancelled.get()) {
                FitnessFlowSoundDownloader downloader = mSoundDownloader.get();
                // Sounds are queued only when a downloader already exists; this runnable never
                // creates one.
                if (downloader != null) {
                    addSoundsToLoader(soundsToDownload);
                    downloader.start();
                    // Marks the downloader to stop once its queue is drained, at which point it
                    // calls onSoundDownloadingComplete().
                    downloader.shutdownWhenFinished();
                }
            }
        }

    };

    /**
     * Handles three cases. If the exercise is unknown, a warning is logged on success. If the
     * exercise is no longer waiting, the sound is reported on its own. Otherwise the sound is
     * attached and required sounds count down.
     */
    public synchronized void updateDownloadedExercises(FitnessFlowSound sound, boolean success) {
        synchronized (mDownloadedExercises) {
            Log.verbose(TAG, "updateDownloadedExercises(). %d exercises still loading", mLoadingExercises.size());
            FitnessFlowExercise exercise = mDownloadedExercises.get(sound.getExerciseId());
            // A failed sound for an unknown exercise is silent; only a successful one is worth a
            // warning.
            if (exercise == null) {
                if (success) {
                    Log.warning(TAG, "Could not find downloaded exercise with id = %d", sound.getExerciseId());
                }
            } else if (!mLoadingExercises.contains(exercise)) {
                // The exercise is no longer waiting, either already ready or never needing sounds,
                // so a successful sound is passed on by itself.
                if (success && !mCancelled.get()) {
                    mCallbacks.onSoundReady(sound);
                }
            } else {
                if (success) {
                    // Only successful downloads are attached to the exercise, but the count below
                    // drops for successes and failures alike.
                    exercise.addSound(sound);
                }
                // Sounds of non-required types never change the count.
                boolean required = FitnessFlowSound.SoundType.isRequiredSoundType(sound.getType());
                if (required) {
                    int numSoundsLeft = exercise.getNumSoundsToLoad();
                    Log.verbose(TAG, "Num sounds left to load for exercise %d: %d", exercise.getId(), numSoundsLeft);
                    // For example, a count of 2 becomes 1 on the first required callback and 0 on
                    // the second, which finishes the exercise.
                    exercise.setNumSoundsToLoad(--numSoundsLeft);
                    if (numSoundsLeft == 0) {
                        Log.debug(TAG, "Finished waiting on sounds for exercise %d. %d exercises still loading.", exercise.getId(), mLoadingExercises.size());
                        // Removed before notifying so that notifyExerciseReady() sees the updated
                        // set size.
                        mLoadingExercises.remove(exercise);
                        notifyExerciseReady(exercise);
                    }
                }
            }
        }
    }

    private void notifyExerciseReady(FitnessFlowExercise exercise) {
        if (!mCancelled.get()) {
            mCallbacks.onExerciseReady(exercise);

            // Callers hold the mDownloadedExercises lock, so this size check matches the removal
            // just made.
            if (mLoadingExercises.size() == 0) {
                mCallbacks.onAllExercisesReady();
            }
        }
    }

    private boolean isInSoundErrorHistory(String hashedFilename) {
        Set<String> errorHistory = mSoundErrorHistory.get();
        // The history is null before any downloader exists and after completion or cancellation;
        // in those states no sound is skipped.
        if (errorHistory == null) {
            return false;
        } else {
            return errorHistory.contains(hashedFilename);
        }
    }

    private FitnessFlowSoundDownloader.LoadPriority getPriorityForSoundType(FitnessFlowSound.SoundType
                                                                                    type) {
        FitnessFlowSoundDownloader.LoadPriority priority;
        // Title, setup and short description sounds get the highest priority, motivation and tip
        // sounds get normal priority, and every other type, such as the generic sounds, gets the
        // lowest.
        switch (type) {
            case TITLE:
                priority = FitnessFlowSoundDownloader.LoadPriority.HIGHEST;
                break;
            case SETUP:
                priority = FitnessFlowSoundDownloader.LoadPriority.HIGHEST;
                break;
            case SHORT_DESC:
                priority = FitnessFlowSoundDownloader.LoadPriority.HIGHEST;
                break;
            case MOTIVATION:
                priority = FitnessFlowSoundDownloader.LoadPriority.NORMAL;
                break;
            case TIP:
                priority = FitnessFlowSoundDownloader.LoadPriority.NORMAL;
                break;
            default:
                priority = FitnessFlowSoundDownloader.LoadPriority.LOWEST;

        }
        return priority;
    }

    private void resetPrecachedExerciseSounds() {
        // Rebuilds the sound list of every precached exercise from the bundled assets.
        for (FitnessFlowExercise exercise : mPrecachedExercises) {
            initPrecachedExerciseSounds(exercise);
        }
    }

    private void initPrecachedExerciseSounds(FitnessFlowExercise exercise) {
        // Clearing first keeps repeated calls from adding the same bundled sounds again.
        exercise.clearSounds();
        // Only these three types are bundled, matching the highest-priority types in
        // getPriorityForSoundType().
        addPrecachedSoundToExercise(exercise, FitnessFlowSound.SoundType.TITLE);
        addPrecachedSoundToExercise(exercise, FitnessFlowSound.SoundType.SETUP);
        addPrecachedSoundToExercise(exercise, FitnessFlowSound.SoundType.SHORT_DESC);
    }

    private void addPrecachedSoundToExercise(FitnessFlowExercise exercise,
                                             FitnessFlowSound.SoundType type) {
        Resources resources = mContext.getResources();
        // Only index 1 of each type is looked up among the bundled assets.
        String soundKey = ResourceUtil.getSoundUriString(resources, type, exercise.getId(), 1);
        // The hashed key is the form used for the keys of mPrecachedSounds.
        String hashedSoundKey = ResourceUtil.getHashedFilename(soundKey);
        Log.verbose(TAG, "****************");
        Log.verbose(TAG, "%d %s %s ", exercise.getId(), type.name(), hashedSoundKey);
        Log.verbose(TAG, "%d %s %s ", exercise.getId(), type.name(), soundKey);
        Log.verbose(TAG, "****************");

        AssetFileDescriptor afd = mPrecachedSounds.get(hashedSoundKey);
        // If no asset matches the key, nothing is added and the exercise goes without that sound
        // type.
        if (afd != null) {
            // The sound is built with the hashed key as its first argument instead of a URI.
            FitnessFlowSound sound = new FitnessFlowSound(hashedSoundKey, exercise.getId(), type);
            // Bytes are turned into an estimated play time at AVG_SOUND_BYTES_PER_SECOND bytes per second, stored as
            // milliseconds. For example, an asset of 35000 bytes gives 5.0 seconds and an
            // estimated length of 5000.
            float estimatedSeconds = (float) afd.getLength() / FitnessFlowSound.AVG_SOUND_BYTES_PER_SECOND;
            // The int cast drops any fraction of a millisecond from the estimate.
            sound.setEstimatedLength((int) (Constants.MS_PER_SECOND * estimatedSeconds));
            exercise.addSound(sound);
        }
    }
}
