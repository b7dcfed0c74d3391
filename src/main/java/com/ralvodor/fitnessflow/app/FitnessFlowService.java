package com.ralvodor.fitnessflow.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.data.BaseExerciseInfo;
import com.ralvodor.fitnessflow.data.ExerciseInfo;
import com.ralvodor.fitnessflow.data.FilterScopes;
import com.ralvodor.fitnessflow.data.FitnessFlowExercise;
import com.ralvodor.fitnessflow.data.FitnessFlowSound;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.fitnessflow.data.HistoryList;
import com.ralvodor.fitnessflow.tasks.FitnessFlowContentManager;
import com.ralvodor.fitnessflow.utils.CacheUtil;
import com.ralvodor.fitnessflow.utils.DebugUtil;
import com.ralvodor.fitnessflow.utils.FitnessFlowIntentUtil;
import com.ralvodor.fitnessflow.utils.ResourceUtil;
import com.ralvodor.lib.Constants;
import com.ralvodor.lib.service.CompatibilityService;
import com.ralvodor.lib.service.LocalBinder;
import com.ralvodor.lib.utils.EnvUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.NotificationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

/**
 * Service that runs during a fitness flow workout, and takes care of timing /
 * flow and sounds.
 */

public class FitnessFlowService extends CompatibilityService implements SoundPool.OnLoadCompleteListener,
        FitnessFlowContentManager.ContentManagerUpdates {
    private static final String TAG = FitnessFlowService.class.getSimpleName();

    /**
     * One stream: a new sound replaces whatever is playing unless it has lower priority.
     */
    private static final int MAX_NUM_SOUND_POOL_STREAMS = 1;
    private static final int NO_REPEAT = 0;
    private static final float PLAYBACK_RATE = 1.0f;
    /**
     * Higher numbers win when sounds compete for the single stream.
     */
    private static final int SHORT_DESC_SOUND_PRIORITY = 1;
    private static final int SETUP_SOUND_PRIORITY = 2;
    private static final int TITLE_SOUND_PRIORITY = 3;
    private static final int NORMAL_SOUND_PRIORITY = 0;
    /**
     * Percentage threshold compared against a 0 to 99 roll in playRandomSound.
     */
    private static final int GENERIC_ODDS = 60;
    private static final int EXERCISE_HISTORY_MAX_SIZE = 5;
    private static final int SOUND_HISTORY_MAX_SIZE = 5;
    /**
     * Milliseconds added to a sound's estimated length before checking the replay time left.
     */
    private static final int REPLAY_SOUND_BUFFER = 1000;
    /**
     * Both cutoffs are in seconds of total session time.
     */
    private static final int EARLY_MOTIVATION_CUTOFF = 6 * Constants.SECONDS_PER_MINUTE; //when to stop playing early motivation sounds
    private static final int MID_MOTIVATION_CUTOFF = 15 * Constants.SECONDS_PER_MINUTE; //when to stop playing mid motivation sounds

    private final int NOTIFICATION_ID = R.string.fitness_flow;
    /**
     * Static so the isInitialized, isFitnessFlowing and isFinished checks work without a bound
     * instance.
     */
    private static ServiceState mState = ServiceState.UNDEFINED; // state of service - to
                                                                 // track which
                                                                 // activities
                                                                 // are available
                                                                 // and active
    private static final Random mRandom = new java.util.Random();
    private IBinder mBinder = new LocalBinder<FitnessFlowService>(this);

    public static Intent getStartIntent(final Context context) {
        return new Intent(context, FitnessFlowService.class);
    }

    public static Intent getStartBackgroundDownloadIntent(Context context) {
        final Intent intent = new Intent(context, FitnessFlowService.class);
        intent.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context,
                FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_START_BACKGROUND_DOWNLOAD));
        return intent;
    }

    public static Intent getStartFitnessFlowIntent(final Context context, final String session) {
        final Intent intent = new Intent(context, FitnessFlowService.class);
        intent.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context,
                FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_START_FITNESS_FLOWING_COMMAND));
        if (session != null) intent.putExtra("com.ralvodor.fitnessflow.fitnessSession", session);
        return intent;
    }

    public static Intent getResetIntent(final Context context) {
        final Intent intent = new Intent(context, FitnessFlowService.class);
        intent.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context,
                FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_RESET_FITNESS_FLOW_COMMAND));
        return intent;
    }

    public static Intent getClearCacheIntent(final Context context) {
        final Intent intent = new Intent(context, FitnessFlowService.class);
        intent.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context,
                FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_CLEAR_CACHE_COMMAND));
        return intent;
    }

    public static Intent getCheckForUpdateIntent(final Context context) {
        final Intent intent = new Intent(context, FitnessFlowService.class);
        intent.setAction(FitnessFlowIntentUtil.getStringForIntentKey(context,
                FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_CHECK_FOR_UPDATES_COMMAND));
        return intent;
    }

    public static boolean isOffline(final Context context) {
        final ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo ninfo = manager.getActiveNetworkInfo();
        return ninfo == null || !ninfo.isConnected();
    }

    public static int getRandomInt(int maxSize) {
        return mRandom.nextInt(maxSize);
    }
    
    // object maintaining timing and sequence of the workout
    private FitnessFlowEngine mEngine;

    // internal list of prepared exercises
    // NOTE:  If this list is EVER written to, it should be EXTREMELY light -
    // because everything in it can be written to from another thread and be locked
    // as a result.
    private static final Map<Integer, FitnessFlowExercise> mExerciseMap = Collections
            .synchronizedMap(new LinkedHashMap<Integer, FitnessFlowExercise>());
    private static FitnessFlowExercise mRestExercise; // the rest exercise

    /**
     * @return a copy of the loaded exercises info - Note these will NOT have
     *         sound objects
     */
    public static Collection<BaseExerciseInfo> getLoadedExercises() {
        // Iterating a synchronized map's views needs a manual lock on the map itself. The HashSet
        // also merges equal infos.
        Collection<BaseExerciseInfo> exerciseList = new HashSet<BaseExerciseInfo>(mExerciseMap.size());
        synchronized (mExerciseMap) {
            for (FitnessFlowExercise exercise : mExerciseMap.values()) {
                exerciseList.add(exercise.getInfo());
            }
            return exerciseList;
        }
    }

    /**
     * @return the exercise object for that exercise, or null if the exercise isn't
     *         found or loaded yet
     */
    public static FitnessFlowExercise getExerciseById(int exerciseId) {
        return mExerciseMap.get(exerciseId);
    }

    /**
     * Returns the ID of the current exercise by asking the engine - not maintaining local
     * state so should be more reliable when syncing state with internal engine script
     * behavior
     */
    public int getCurExerciseId() {
        return mEngine.getCurExerciseId();
    }

    /**
     * Returns the current exercise by asking the engine - not maintaining local
     * state so should be more reliable when syncing state with internal engine script
     * behavior
     */
    public BaseExerciseInfo getCurExercise() {
        return mEngine.getCurExercise();
    }

    /**
     * @return the FitnessFlowExercise for the rest / transition exercise
     */
    public FitnessFlowExercise getRestExercise() {
        return mRestExercise;
    }

    /**
     * @return the Id for the rest / transition exercise, or EXERCISE_ID_ERROR if not yet loaded
     */
    public int getRestExerciseId() {
        // EXERCISE_ID_ERROR is the "not loaded" value. startExercise treats EXERCISE_ID_ERROR as an invalid id before comparing
        // against this.
        return (mRestExercise == null) ? BaseExerciseInfo.EXERCISE_ID_ERROR : mRestExercise.getId();
    }

    /**
     * @return true if the current exercise is the rest exercise and we're not loading a new one
     */
    public boolean isResting() {
        // While a new exercise is loading, the engine's current id may still be rest, so this
        // reports false.
        return !mEngine.isLoading() && mRestExercise != null && mRestExercise.getId() == getCurExerciseId();
    }

    //stored exercise we resume after rest if we come into one in a replay session - a copy of the
    //exercise data we got from the replay session (so that start time, etc is preserved)
    private BaseExerciseInfo mExerciseToResumeAfterRest;

    /**
     * @return the BaseExerciseInfo for the exercise we should resume after a rest exercise is stopped
     */
    public BaseExerciseInfo getExerciseToResumeAfterRest() {
        return mExerciseToResumeAfterRest;
    }

    /**
     * Used during replay session - loads prerequisites for a session and ensures all exercises are present
     * or throws an illegal state exception
     */
    public void validateReplaySession() throws IllegalStateException {
        // we don't actually care about the filters since the service is already initialized with filters
        // from the background downloader, but run this to catch exception from bad replay data
        try {
            // Empty scopes are passed only to trigger the exception path. If the current scopes
            // are already empty, this returns early without touching the map.
            setCurrentScopes(EnumSet.noneOf(FilterScopes.EquipmentScopes.class), EnumSet.noneOf(FilterScopes.BodyScopes.class));
        } catch (FilterScopes.FilterException e) {
            GanUtil.trackEventCategory("service_errors", "replay_session_filter");
            // pass -- this is fine -- exercise prerequisites probably in base app
        }

        // rethrow an exception for missing exercises, check in the calling activity that launched
        // the service
        FitnessSession replaySession = mEngine.getReplaySession();
        // A normal, non-replay run has nothing to validate.
        if (replaySession == null) {
            return;
        }
        for (BaseExerciseInfo info : replaySession.getExerciseList()) {
            FitnessFlowExercise exercise = getExerciseById(info.getId());
            if (exercise == null) {
                // A rest entry with no map entry is allowed. Any other missing id fails the whole
                // session on the first miss.
                if (info.getId() == getRestExerciseId()) {
                    // let the rest exercise go through
                    continue;
                }
                throw new IllegalStateException("Session validation failed!");
            }
        }
    }

    /**
     * Return current replay session if we're replaying -- or null otherwise
     */
    public FitnessSession getReplaySession() {
        return mEngine.getReplaySession();
    }

    private FitnessFlowContentManager mContentManager;

    private AtomicBoolean mLoadingExercises; // whether we're currently loading exercises

    /**
     * Return whether or not we're currently loading exercises
     */
    public boolean isLoadingExercises() {
        return mLoadingExercises.get();
    }

    // scopes that we're currently pulling data for
    private Set<FilterScopes.EquipmentScopes> mCurrentEquipmentScopes;
    private Set<FilterScopes.BodyScopes> mCurrentBodyScopes;

    // generic sounds arranged by the time elapsed in the current workout
    private ArrayList<FitnessFlowSound> mEarlyGenericSounds;
    private ArrayList<FitnessFlowSound> mMidGenericSounds;
    private ArrayList<FitnessFlowSound> mLateGenericSounds;

    // recently played sounds, to avoid repeating them too soon
    private HistoryList<FitnessFlowSound> mSoundHistoryList;

    // sound pool for storing sounds - clear on each workout
    private SoundPool mSoundPool;
    private int mLastPlayedSoundStreamId;
    private ConcurrentHashMap<String, Integer> mSoundPoolHash;
    private Map<String,AssetFileDescriptor> mPrecachedSoundHash;

    // recently played exercises, to avoid picking them again too soon
    private HistoryList<Integer> mExerciseHistoryList;

    @Override
    public void onCreate() {
        Log.info(TAG, "onCreate()");
        super.onCreate();

        setState(ServiceState.UNDEFINED);
        FitnessFlowApplication.ensureInitialized(this);

        mExerciseHistoryList = new HistoryList<Integer>();
        mSoundHistoryList = new HistoryList<FitnessFlowSound>();

        mEarlyGenericSounds = new ArrayList<FitnessFlowSound>();
        mMidGenericSounds = new ArrayList<FitnessFlowSound>();
        mLateGenericSounds = new ArrayList<FitnessFlowSound>();

        initSoundPool();
        loadBundledSounds();

        mContentManager = new FitnessFlowContentManager(getApplicationContext(), this);
        mLoadingExercises = new AtomicBoolean(false);
        mPrecachedSoundHash = mContentManager.getPrecachedSounds();
        mCurrentEquipmentScopes = EnumSet.noneOf(FilterScopes.EquipmentScopes.class);
        mCurrentBodyScopes = EnumSet.noneOf(FilterScopes.BodyScopes.class);
        mEngine = new FitnessFlowEngine();
        initialize();
    }

    /**
     * Initialize the service. Set initial state
     */
    private void initialize() {
        // We always start up in the INITIALIZED state and rely on the background
        // download intent to get set with data
        // and kick off when available.
        try {
            // If the scopes are rejected, the map is filled with unscoped exercises instead. The
            // scope sets themselves are left as they were.
            mContentManager.getPreparedExercises(mExerciseMap, mCurrentEquipmentScopes, mCurrentBodyScopes);
        } catch (FilterScopes.FilterException e) {
            mContentManager.getPreparedExercises(mExerciseMap);  // fall back to unscoped exercises
            GanUtil.trackEventCategory("service_errors", "bad_service_scopes");
        }
        // Order: fill the map, take the rest exercise, reset the engine, then mark INITIALIZED.
        mRestExercise = mContentManager.getRestExercise();
        clearFitnessFlow();
        setState(ServiceState.INITIALIZED);
    }

    /**
     * Clear cached data after every run.
     */
    public void clearFitnessFlow() {
        mEngine.reset();
    }

    /*
     * Remove currently loaded generic sounds from the hashmap and sound pool
     * cache
     */
    private void clearGenericSounds() {
        clearSoundsInList(mEarlyGenericSounds);
        clearSoundsInList(mMidGenericSounds);
        clearSoundsInList(mLateGenericSounds);
    }

    private void clearSoundsInList(List<FitnessFlowSound> soundList) {
        for (FitnessFlowSound sound : soundList) {
            Integer soundId = mSoundPoolHash.remove(sound.getKey());
            if (soundId == null) {
                continue;
            }
            mSoundPool.unload(soundId);
        }

        soundList.clear();
    }

    @Override
    public void onDestroy() {
        Log.info(TAG, "onDestroy()");
        super.onDestroy();
        // Assigned directly, without logging, because the instance is going away.
        mState = ServiceState.UNDEFINED;
        stopForegroundCompat(NOTIFICATION_ID);
        mBinder = null;
        mExerciseMap.clear();
        mContentManager.cancel();
        mContentManager = null;
        synchronized (mSoundPool) {
            if (mSoundPool != null) {
                mSoundPool.release();
                mSoundPool = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.info(TAG, "onBind()");
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Return true if you would like to have the service's
        // onRebind(Intent) method later called when new clients bind to it.
        boolean unbindResult = true;
        Log.info(TAG, "onUnbind()");
        // Unbinding during a workout leaves the service running. The activity can rebind and keep
        // going.
        if (isFitnessFlowing()) {
            Log.debug(TAG, "Service is still active - not killing");
        } else {
            Log.debug(TAG, "Stopping inactive service from onUnbind. startId = %d.", getStartId());
            boolean result = stopSelfResult(getStartId());
            Log.debug(TAG, "stopSelfResult() returned %s.", result ? "true" : "false");

            // still move back to UNDEFINED regardless of return value of
            // stopSelfResult()
            mState = ServiceState.UNDEFINED;
            unbindResult = super.onUnbind(intent);
        }

        return unbindResult;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.info(TAG, "onRebind()");
        // Called when all new clients have connected, after previous calls to
        // onUnbind(Intent)
        super.onRebind(intent);
    }

    @Override
    protected void handleStartCommand(Intent intent, int startId) {
        Log.info(TAG, "handleStartCommand(). startId = %d.", startId);
        if (intent == null) {
            Log.warning(TAG, "handleCommand null intent");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            // A start with no action only moves UNDEFINED to INITIALIZED. In any other state it is
            // ignored.
            if (mState == ServiceState.UNDEFINED) {
                // started with no args
                setState(ServiceState.INITIALIZED);
            }
            return;
        }

        final String FITNESS_FLOW_BACKGROUND_DOWNLOAD_ACTION = FitnessFlowIntentUtil.
                getStringForIntentKey(this, FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_START_BACKGROUND_DOWNLOAD);
        final String FITNESS_FLOW_START_ACTION = FitnessFlowIntentUtil.getStringForIntentKey(
                this, FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_START_FITNESS_FLOWING_COMMAND);
        final String FITNESS_FLOW_RESET_ACTION = FitnessFlowIntentUtil.getStringForIntentKey(this,
                FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_RESET_FITNESS_FLOW_COMMAND);
        final String FITNESS_FLOW_CLEAR_CACHE_ACTION = FitnessFlowIntentUtil.getStringForIntentKey(this,
                FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_CLEAR_CACHE_COMMAND);
        final String FITNESS_FLOW_CHECK_FOR_UPDATES_ACTION = FitnessFlowIntentUtil.getStringForIntentKey(this,
                FitnessFlowIntentUtil.FitnessFlowIntents.ACTION_CHECK_FOR_UPDATES_COMMAND);

        if (FITNESS_FLOW_BACKGROUND_DOWNLOAD_ACTION.equals(action)) {
            startContentManager();
        } else if (FITNESS_FLOW_START_ACTION.equals(action)) {
            // can't start a new workout while workout is running
            if (!isFitnessFlowing()) {
                // The engine and exercise history are cleared before the replay session is
                // attached, so the new run starts empty.
                clearFitnessFlow(); // clear it if it just ended
                resetExerciseHistory();
                String sessionJson = intent.getStringExtra("com.ralvodor.fitnessflow.fitnessSession");
                FitnessSession session = null;
                if (sessionJson != null) {
                    try {
                        session = new FitnessSession(sessionJson);
                    } catch (JSONException e) {
                        // ignore this
                    }
                }
                mEngine.setReplaySession(session);

                // go to fitness flowing state
                startFitnessFlow();
            }

        } else if (FITNESS_FLOW_RESET_ACTION.equals(action)) {
            // Reset runs only after a finished workout. In other states it is ignored.
            if (isFinished()) {
                // reset for a new workout
                initialize();
            }

        } else if (FITNESS_FLOW_CLEAR_CACHE_ACTION.equals(action)) {
            if (!isFitnessFlowing()) {
                Log.verbose(TAG, "Clearing cached data.");
                cancelContentManager();
                // Scopes go back to empty before initialize, so the map is rebuilt for no filters.
                mCurrentEquipmentScopes = EnumSet.noneOf(FilterScopes.EquipmentScopes.class);
                mCurrentBodyScopes = EnumSet.noneOf(FilterScopes.BodyScopes.class);
                initialize();
            }

        } else if (FITNESS_FLOW_CHECK_FOR_UPDATES_ACTION.equals(action)) {
            if (!isFitnessFlowing()) {
                Log.verbose(TAG, "Checking for updates.");
                cancelContentManager();
                // clear the download history so the downloads actually run again
                CacheUtil.clearDownloadHistory();
                initialize();
            }
        } else {
            // Unknown actions are counted and otherwise ignored.
            GanUtil.trackEventCategory("service_errors", "unrecognized_action");
        }
    }
    
    private String getExerciseDataUrl() {
        final String url;
        if (FitnessFlowApplication.isProApp()) {
            // If this is a pro version of the app use the scoped/pro exercise data URL.
            url = EnvUtil.getInstance().getSecureAbsoluteURL(R.string.url_scoped_workout_exercises_pro);
        } else {
            // If this is a lite version of the app use the scoped/lite exercise data URL.
            url = EnvUtil.getInstance().getSecureAbsoluteURL(R.string.url_scoped_workout_exercises_lite);
        }
        return url;
    }

    /*
     * Start the download of data or resume an existing one
     */
    private void startContentManager() {
        Log.verbose(TAG, "startContentManager()");

        // A cancelled manager is reset first so that isStarted can report false and the downloads
        // can be scheduled again.
        if (mContentManager.isCancelled()) {
            mContentManager.reset();
        }

        if (!mContentManager.isStarted()) {
            // schedule precached sound download
            mContentManager.downloadPrecachedExerciseSounds();
            // schedule generic sound downloads
            mContentManager.downloadGenericSounds();
            // schedule item downloads
            final String exerciseDataUrl = getExerciseDataUrl();
            Log.verbose(TAG, "Starting exercise loader. Scheduling remote update to %s.", exerciseDataUrl);
            mContentManager.downloadExercises(exerciseDataUrl);
            // updates will now be sent to the service via interface callbacks
            mLoadingExercises.set(true);
        }
    }

    private void cancelContentManager() {
        // Generic sounds are unloaded before cancelling, since the next download delivers them
        // again and would otherwise add duplicates to the lists.
        clearGenericSounds(); // clear generic sounds from hash sound pool
        mContentManager.cancel(); // stop any tasks which are currently running
        mContentManager.reset(); // remove queued up tasks from being started
        mLoadingExercises.set(false); // remove loading state
    }

    public void cancelFitnessFlow() {
        stopForegroundCompat(NOTIFICATION_ID);
        stopSounds();
        // Same choice as finishWorkout: the loading exercise's sounds if one is loading, otherwise
        // the current one's.
        BaseExerciseInfo loadingExercise = mEngine.getLoadingExercise();
        unloadExerciseSounds((loadingExercise == null) ? getCurExerciseId() : loadingExercise.getId());
        initialize();
    }

    public BaseExerciseInfo getRandomExercise() {
        // prevent new exercise from being picked immediately after the previous one
        // by adding whatever exercise was loading as the most recently added exercise
        BaseExerciseInfo loadingExercise = mEngine.getLoadingExercise();
        if (loadingExercise != null) {
            // Recording the loading exercise first keeps it from being picked again immediately.
            Log.debug(TAG, "getRandomExericse(). Adding loading exercise");
            mExerciseHistoryList.addItem(loadingExercise.getId());
        } 
      
        Integer exerciseId = mExerciseHistoryList.getNewRandomItemFromCollection(mExerciseMap.keySet());
        FitnessFlowExercise exercise = null;
        if (exerciseId != null) {
            exercise = getExerciseById(exerciseId);
        }
        
        // Null when the map is empty or every id is excluded by the history.
        return (exercise == null) ? null : exercise.getInfo();
    }
    
    /*
     * Return the duration of an exercise
     */
    public int getCurExerciseDuration() {
        return mEngine.getCurExerciseDuration();
    }

    /*
     * Return the duration that has been completed for the current fitness flow
     */
    public int getCompletedExerciseDuration() {
        return mEngine.getCompletedExerciseDuration();
    }

    /*
     * Return the entire duration of a fitness flow (completed + current)
     */
    public int getSessionDuration() {
        // Example: 300 completed seconds plus 45 in the current exercise gives 345.
        return getCompletedExerciseDuration() + getCurExerciseDuration();
    }

    public BaseExerciseInfo getLoadingExercise() {
        return mEngine.getLoadingExercise();
    }

    public Set<FilterScopes.EquipmentScopes> getCurrentEquipmentScopes() {
        return mCurrentEquipmentScopes;
    }

    public Set<FilterScopes.BodyScopes> getCurrentBodyScopes() {
        return mCurrentBodyScopes;
    }

    public boolean setCurrentScopes(Set<FilterScopes.EquipmentScopes> equipment, Set<FilterScopes.BodyScopes> body)
            throws FilterScopes.FilterException {
        Log.verbose(TAG, "Setting current scopes to %s, %s", equipment.toString(), body.toString());
        boolean scopesChanged = false;

        // Set equality compares elements, so an EnumSet matches any set with the same scopes.
        if (mCurrentEquipmentScopes.equals(equipment) && mCurrentBodyScopes.equals(body)) {
            Log.verbose(TAG, "Scopes unchanged. Ignoring");
            return scopesChanged;
        }

        // refresh map to match new requested scopes
        mContentManager.getPreparedExercises(mExerciseMap, equipment,
                body);
        // Assigned only after getPreparedExercises succeeds, so a FilterException leaves the old
        // scopes in place.
        mCurrentEquipmentScopes = equipment;
        mCurrentBodyScopes = body;
        scopesChanged = true;
        return scopesChanged;
    }

    private void startFitnessFlow() {
        Log.info(TAG, "startFitnessFlow().");
        // Does nothing if the downloads are already running.
        startContentManager();  // if already started this will just be ignored
        // turn on persistent repeating notification so the service won't be killed
        // by the Android OS
        putServiceInForegroundWithNotification();
        setState(ServiceState.FITNESS_FLOWING);
    }

    // the loading exercise if any, otherwise the current exercise, otherwise a random one
    public BaseExerciseInfo getExerciseToResume() {
      // Order: the loading exercise, then the running one, then a random pick. The result can be
      // null when nothing is loaded.
      BaseExerciseInfo pickedExercise = (mEngine.getLoadingExercise() != null) ? mEngine.getLoadingExercise() :  getCurExercise();
        if (pickedExercise == null) {
            pickedExercise = getRandomExercise();
        }

        return pickedExercise;
    }

    public void prepareNextExercise(int exerciseId) {
        Log.verbose(TAG, "prepareNextExercise() called with exercise %d", exerciseId);
        BaseExerciseInfo loadedExercise = (mEngine.getLoadingExercise() != null) ? mEngine.getLoadingExercise() :
            mEngine.getCurExercise();

        // Preparing the exercise that is already loading or running would unload its live sounds.
        // It is ignored instead.
        if (loadedExercise != null && exerciseId == loadedExercise.getId()) {
            // pre-loading same exercise is bad.  since pre-loading picks new
            // exercises, this is likely a race condition.
            Log.info(TAG, "Exercise already prepared -- ignoring.");
            return;
        }
        final FitnessFlowExercise exercise = getExerciseById(exerciseId);
        if (exercise == null) {
            GanUtil.trackEventCategory("service_errors", "prepare_null_exercise");
            return;
        }

        // unload the previously loaded exercise sounds
        if (loadedExercise != null) {
            // Only one exercise's sounds stay in the pool at a time: the previous one is unloaded
            // before the next is loaded.
            unloadExerciseSounds(loadedExercise.getId());
        }
        mEngine.setLoadingExercise(exercise.getInfo());
        loadExerciseSounds(exerciseId);
    }

    public void startExercise(int exerciseId) {
        if (!isFitnessFlowing()) {
            Log.error(TAG,
                    "startExercise() called when state is %s!",
                    mState.toString());
            return;
        }

        // This check must come before the rest comparison, because getRestExerciseId also returns
        // EXERCISE_ID_ERROR when no rest exercise is loaded.
        if (exerciseId == BaseExerciseInfo.EXERCISE_ID_ERROR) {
            Log.error(TAG, "startExercise() called with bad exercise!");
        } else {
            if (exerciseId == getRestExerciseId()) {
                startRestExercise();
            } else {
                BaseExerciseInfo prevExercise = mEngine.getCurExercise();
                // a workout's first exercise is the engine's current one already while it loads,
                // with no time counted yet
                final boolean firstExercise = mEngine.getCurExerciseDuration() == 0;

                // and kick off the new exercise
                final FitnessFlowExercise exercise = getExerciseById(exerciseId);
                
                if (exercise == null) {
                    //sometimes minor race condition here, just log and bail out
                    GanUtil.trackEventCategory("service_errors", "new_click_no_exercise");
                    return;
                }
                
                mEngine.startExercise(exercise.getInfo());

                // called after engine update because exercise history / sounds
                // are engine state
                final boolean hasNewExercise = (prevExercise == null) ? true : prevExercise.getId() != exercise.getId()
                        || firstExercise;
                if (hasNewExercise) {
                    updateCurrentExercise(exercise.getInfo());
                }
            }
            // Also set after a rest start or an unchanged exercise.
            setState(ServiceState.FITNESS_FLOWING);
        }
    }
    
    private void startRestExercise() {
        if (mRestExercise == null) {
            GanUtil.trackEventCategory("service_errors", "null_rest");
        } else {
            BaseExerciseInfo prevExercise = mEngine.getLoadingExercise();
            if (prevExercise == null) {
                prevExercise = getCurExercise();
            }
            
            // Leaving rest for rest keeps the saved exercise, so the one to resume is still the
            // last non-rest exercise.
            if ((prevExercise != null) && (prevExercise.getId() != mRestExercise.getId())) {
                // save the exercise we're leaving so it can be resumed after the rest
                mExerciseToResumeAfterRest = prevExercise;
                // The exercise being left must have its sounds unloaded here, since the rest
                // exercise does not pass through prepareNextExercise.
                unloadExerciseSounds(prevExercise.getId());
            }
            mEngine.startExercise(mRestExercise.getInfo());
            // Rest restarts the time-elapsed sounds just like a new exercise.
            clearTimeElapsedSounds();   // clear any time-elapsed sound
            // -1 loads the first time-elapsed sound, counting from the start of the rest.
            loadNextTimeElapsedSound(-1);
        }
    }

    /**
     * Forces pause - always goes to an inactive state regardless of loading / active
     */
    public void pauseWorkout() {
        Log.info(TAG, "pauseWorkout().");
        if (!isFitnessFlowing()) {
            Log.warning(TAG, "Unpausable state -- ignoring.");
        } else {
            mEngine.goInactive();
        }
    }

    private void updateCurrentExercise(BaseExerciseInfo exercise) {
        clearTimeElapsedSounds();   // clear any time-elapsed sound
        loadNextTimeElapsedSound(-1);
        updateExerciseHistory(exercise.getId());
        resetSoundHistory();
    }

    public void finishWorkout() {
        Log.info(TAG, "finishWorkout().");
        stopSounds();
        unloadExerciseSounds((mEngine.getLoadingExercise() == null) ? getCurExerciseId() : 
            mEngine.getLoadingExercise().getId());  // unload any sound effect
        // The engine stops before the workout is logged, and the log reads the completed list.
        mEngine.stop();
        logWorkoutFinished();
        stopForegroundCompat(NOTIFICATION_ID);
        setState(ServiceState.FINISHED);
        DebugUtil.dumpMap(TAG, "soundPoolHash", mSoundPoolHash);
    }

    private void logWorkoutFinished() {
        GanUtil.trackEventCategory("fitness_flow", "num_exercises", String
                .valueOf(mEngine.getCompletedExercisesList().size()));
        GanUtil.trackEventCategory("fitness_flow", "duration",
                String.valueOf(getSessionDuration()));
    }

    /**
     * @return a new fitness session object with data reflecting the last fitness flow run
     * @throws JSONException
     */
    public FitnessSession getCompletedFitnessSession() throws JSONException {
        List<ExerciseInfo> exerciseList = mEngine.getCompletedExercisesList();
        int longestExerciseId = determineLongestNonRestExercise(exerciseList);
        // A run with only rest produces no session to post.
        if (longestExerciseId == BaseExerciseInfo.EXERCISE_ID_ERROR) {
            // no non-rest exercise was completed
            return null;
        }

        FitnessFlowExercise mainExercise = getExerciseById(longestExerciseId);
        String exerciseVideoId = null;
        String exerciseImageThumbnailUrl = null;
        if (mainExercise != null) {
            exerciseVideoId = mainExercise.getVideoId();
            if (mainExercise.hasPics()) {
                // The thumbnail is the first image, and only when the exercise has pictures.
                exerciseImageThumbnailUrl = mainExercise.mImages.get(0).getUrl();
            }
        }
        return FitnessSession.createPostWorkoutSession(exerciseList, exerciseVideoId, exerciseImageThumbnailUrl);
    }

    /**
     * Determines the parent exercise to add to a post-fitness flow run.  Returns EXERCISE_ID_ERROR if the list is empty of non-rest
     * exercises.
     */
    private int determineLongestNonRestExercise(List<ExerciseInfo> exerciseList) {
        int maxLength = 0;
        ExerciseInfo longestExercise = null;
        // EXERCISE_ID_ERROR while no rest exercise is loaded, so no exercise is skipped as rest.
        int restExerciseId = (mRestExercise == null) ? BaseExerciseInfo.EXERCISE_ID_ERROR : mRestExercise.getId();
        for (ExerciseInfo listExercise : exerciseList) {
            if (listExercise.getId() == restExerciseId) {
                continue;
            }
            // A strict comparison keeps the earliest of equal-length exercises. An exercise with 0
            // seconds is never chosen, so a list of only such exercises gives EXERCISE_ID_ERROR.
            if (listExercise.getDurationSecs() > maxLength) {
                maxLength = listExercise.getDurationSecs();
                longestExercise = listExercise;
            }
        }

        return (longestExercise == null) ? BaseExerciseInfo.EXERCISE_ID_ERROR : longestExercise.getId();
    }

    private void updateExerciseHistory(int exerciseId) {
        mExerciseHistoryList.addItem(exerciseId);
    }

    private void resetExerciseHistory() {
        mExerciseHistoryList.clear();
        // Sized from the map as it stands when a workout starts. Exercises that arrive later do
        // not resize it.
        resizeExerciseHistory();
    }

    private void resizeExerciseHistory() {
        int maxHistory;
        // History length is half the exercise count, capped at EXERCISE_HISTORY_MAX_SIZE. Integer
        // division: 7 exercises give 3, 20 exercises give 5, and 1 or 0 exercises give 0.
        if (mExerciseMap.size() / 2 > EXERCISE_HISTORY_MAX_SIZE) {
            maxHistory = EXERCISE_HISTORY_MAX_SIZE;
        } else {
            maxHistory = mExerciseMap.size() / 2;
        }
        mExerciseHistoryList.resize(maxHistory);
    }

    private void updateSoundHistory(FitnessFlowSound sound) {
        mSoundHistoryList.addItem(sound);
        Log.info(TAG,"updateSoundHistory(). History size is now %d.",
                mSoundHistoryList.size());
    }

    private void resetSoundHistory() {
        mSoundHistoryList.clear();
        resizeSoundHistory();
    }

    /**
     * Sizes the sound history to half the current exercise's random sounds, capped at SOUND_HISTORY_MAX_SIZE
     */
    private void resizeSoundHistory() {
        int maxHistory;
      
        FitnessFlowExercise curExercise = getExerciseById(getCurExerciseId());
        int numItems = (curExercise != null)
                ? curExercise.getNumRandomSounds() / 2 : 0;

        // Example: 9 random sounds give a history of 4, and 12 or more give the cap of 5. With no
        // current exercise the history size is 0.
        if (numItems < SOUND_HISTORY_MAX_SIZE) {
            maxHistory = numItems;
        } else {
            maxHistory = SOUND_HISTORY_MAX_SIZE;
        }

        mSoundHistoryList.resize(maxHistory);
        Log.info(TAG,"resizeSoundHistory(). History size is being set to %d.", maxHistory);
    }

    private void initSoundPool() {
        mSoundPoolHash = new ConcurrentHashMap<String, Integer>();
        // Any earlier pool is released before a new one is created. The key hash is replaced
        // first, so no stale ids remain.
        if (mSoundPool != null) {
            mSoundPool.release();
        }

        // NOTE: only need to allow ONE sound to play at a time in the fitness
        // flow app since there is no mixing sounds
        mSoundPool = new SoundPool(MAX_NUM_SOUND_POOL_STREAMS, AudioManager.STREAM_MUSIC, 0);
        mSoundPool.setOnLoadCompleteListener(this);
    }

    // load personalized sounds
    private void loadBundledSounds() {
        Log.verbose(TAG, "loadBundledSounds().");
        // Bundled sounds are keyed by their resource id as a string, matching the key playRawSound
        // builds.
        mSoundPoolHash.put(String.valueOf(R.raw.personal_best), mSoundPool.load(this, R.raw.personal_best, 0));

        mSoundPoolHash.put(String.valueOf(R.raw.personal_worst), mSoundPool.load(this, R.raw.personal_worst, 0));
    }

    public void addGenericSound(FitnessFlowSound sound) {
        Log.verbose(TAG,
                "Adding generic sound - id: %d, key: %s, type: %s",
                sound.getExerciseId(), sound.getKey(), sound.getType().name());
        
        // block callbacks that arrive while the service is not set up
        if (getState() == ServiceState.UNDEFINED) {
            Log.verbose(TAG, "Bad state -- ignoring");
            return;
        }

        synchronized (mSoundPool) {
            loadSound(sound);
        }
        // Sound types other than the three generic ones are loaded into the pool but are in no
        // list, so clearGenericSounds never unloads them.
        switch (sound.getType()) {
            case GENERIC_EARLY:
                mEarlyGenericSounds.add(sound);
                break;
            case GENERIC_MID:
                mMidGenericSounds.add(sound);
                break;
            case GENERIC_LATE:
                mLateGenericSounds.add(sound);
                break;
            default:
                GanUtil.trackEventCategory("service_errors",
                        "generic_sound", sound.getType().name());
                break;
        }
    }

    public void addSoundToExercise(FitnessFlowSound sound) {
        Log.verbose(TAG, "Adding sound to exercise id: %d, key: %s, type: %s",
                sound.getExerciseId(), sound.getKey(), sound.getType().name());

        FitnessFlowExercise exercise = getExerciseById(sound.getExerciseId());
        if (exercise == null) {
            Log.verbose(TAG, "Exercise %d not ready yet!", sound.getExerciseId());
            return;
        }
        
        // the sound belongs to the current exercise if it is for the loading exercise, or,
        // when nothing is loading, for the running exercise
        BaseExerciseInfo loadingExercise = mEngine.getLoadingExercise();
        // The sound goes into the pool right away only if it belongs to the exercise whose sounds
        // are loaded: the loading exercise if any, otherwise the running one.
        boolean isCurExercise = ((loadingExercise == null) && (getCurExerciseId() == sound.getExerciseId())) ||
                ((loadingExercise != null) && (loadingExercise.getId() == sound.getExerciseId()));
        
        // we are adding a sound for the current exercise -- so see if it is replacing a sound, and
        // if so unload the original sound
        FitnessFlowSound unloadedOriginalSound = null;
        if (isCurExercise) {
            Log.verbose(TAG, "Adding sound to current exercise -- loading/unloading on the fly.");
            // Only title, setup and short description hold a single sound that a new one replaces.
            // Other types are added without unloading anything.
            if (sound.getType() ==  FitnessFlowSound.SoundType.TITLE) {
                unloadedOriginalSound = exercise.getTitleSound();
            } else if (sound.getType() == FitnessFlowSound.SoundType.SETUP) {
                unloadedOriginalSound = exercise.getSetupSound();
            } else if (sound.getType() == FitnessFlowSound.SoundType.SHORT_DESC) {
                unloadedOriginalSound = exercise.getShortDescSound();
            }
        }
        
        // now add the actual sound to the exercise
        exercise.addSound(sound);
        
        if (isCurExercise) {
            // swap the replaced sound for the new one in the sound pool
            if (unloadedOriginalSound != null) {
                Log.verbose(TAG, "Unloading old sound with key %s.", unloadedOriginalSound.getKey());
                synchronized (mSoundPool) {
                    // The old sound is unloaded before the new one is loaded. If both share a key,
                    // the reverse order would remove the new id from the hash.
                    unloadSound(unloadedOriginalSound);
                }
            }
            synchronized (mSoundPool) {
                loadSound(sound);
            }
            
            // The number of random sounds may have changed, so the history cap is recomputed.
            resizeSoundHistory();
        }
    }
    
    // notify the activity that the exercise with the specified id has been loaded
    private void notifyNewExerciseAdded(int exerciseId) {
        Intent broadcastIntent = FitnessFlowActivity.getNewExerciseLoadedIntent(this, exerciseId);
        sendBroadcast(broadcastIntent);
    }

    private void notifyExerciseLoadingFinished() {
        Intent broadcastIntent = FitnessFlowActivity.getAllExercisesLoadedIntent(this,
                mContentManager.getDownloadedExerciseIds());
        sendBroadcast(broadcastIntent);
        mLoadingExercises.set(false);
    }

    private void unloadExerciseSounds(int exerciseId) {
        Log.debug(TAG, "unloadExerciseSounds().  Unloading sounds for %d.", exerciseId);
        FitnessFlowExercise exercise = getExerciseById(exerciseId);
        if (exercise != null) {
            Log.debug(TAG, "Unloading title sound.");
            unloadSound(exercise.getTitleSound());
            Log.debug(TAG, "Unloading setup sound.");
            unloadSound(exercise.getSetupSound());
            Log.debug(TAG, "Unloading short desc sound.");
            unloadSound(exercise.getShortDescSound());
            Log.debug(TAG, "Unloading motivation sounds.");
            unloadSoundsInList(exercise.getMotivationSounds());
            Log.debug(TAG, "Unloading tip sounds.");
            unloadSoundsInList(exercise.getTipSounds());
        }
    }

    private void loadExerciseSounds(int exerciseId) {
        Log.debug(TAG, "loadExerciseSounds().  Loading sounds for exercise %d.", exerciseId);
        FitnessFlowExercise exercise = getExerciseById(exerciseId);
        if (exercise != null) {
            Log.debug(TAG, "Loading title sound.");
            loadSound(exercise.getTitleSound());
            Log.debug(TAG, "Loading setup sound.");
            loadSound(exercise.getSetupSound());
            Log.debug(TAG, "Loading short desc sound.");
            loadSound(exercise.getShortDescSound());
            Log.debug(TAG, "Loading motivation sounds.");
            loadSoundsInList(exercise.getMotivationSounds());
            Log.debug(TAG, "Loading tip sounds.");
            loadSoundsInList(exercise.getTipSounds());
        }
    }

    private void loadSoundsInList(List<FitnessFlowSound> soundList) {
        // Exercises may have no motivation or tip list at all.
        if (soundList == null) {
            return;
        }

        for (FitnessFlowSound sound : soundList) {
            loadSound(sound);
        }
    }

    private void loadSound(FitnessFlowSound sound) {
        if ((sound == null) || (mSoundPool == null)) {
            return;
        }

        int soundId;
        // A null file path means the sound is precached and is looked up by key in the descriptor
        // map. When the key is absent the load counts as failed (SOUND_LOAD_ERROR).
        if (sound.getFilePath() == null) {
            // precached sound
            if (mPrecachedSoundHash.containsKey(sound.getKey())) {
                soundId = mSoundPool.load(mPrecachedSoundHash.get(sound.getKey()), 0);
                
            } else {
                GanUtil.trackEventCategory("service_errors", "sound_no_path", sound.getKey());
                soundId = FitnessFlowSound.SOUND_LOAD_ERROR;
            }
        } else {
            // load newly downloaded sound from file system
            soundId = mSoundPool.load(sound.getFilePath(), 0);
        }
        Log.verbose(TAG, "Loading sound %s with key %d. Length is %d MS.", sound.getKey(), soundId, sound.getEstimatedLengthInMS());

        // Failed loads are never stored, so playSound finds no id for them and returns 0.
        if (soundId != FitnessFlowSound.SOUND_LOAD_ERROR) {
            mSoundPoolHash.put(sound.getKey(), soundId);
        } else {
            Log.warning(TAG, "Could not load sound %s.  Error is %d", sound.getKey(), soundId);
        }
    }

    private void unloadSoundsInList(List<FitnessFlowSound> soundList) {
        if (soundList == null) {
            return;
        }

        for (FitnessFlowSound sound : soundList) {
            unloadSound(sound);
        }
    }

    private void unloadSound(FitnessFlowSound sound) {
        if ((sound == null) || (mSoundPool == null)) {
            return;
        }

        // Removing the key first means a second unload of the same sound finds nothing and only
        // logs.
        Integer soundId = mSoundPoolHash.remove(sound.getKey());
        if (soundId != null) {
            mSoundPool.unload(soundId);
            Log.debug(TAG, "unloadSound().  Unloading sound %s with id %d", sound.getKey(), soundId);

        } else {
            Log.warning(TAG, "Cannot unload sound %s", sound.getKey());
        }
    }

    public void pauseSounds() {
        Log.verbose(TAG, "pauseSounds()");
        // Acts only on the most recently started stream. Before any sound has played this id is 0.
        mSoundPool.pause(mLastPlayedSoundStreamId);
    }

    public void resumeSounds() {
        Log.verbose(TAG, "resumeSounds()");
        mSoundPool.resume(mLastPlayedSoundStreamId);
    }

    public void stopSounds() {
        Log.verbose(TAG, "stopSounds()");
        mSoundPool.stop(mLastPlayedSoundStreamId);
    }

    public int playEndWorkoutSound() {
        // Returns 0 without playing when no exercise was completed.
        return (mEngine.getCompletedExercisesList().isEmpty()) ? 0 : playRawSound(R.raw.personal_best);
    }

    public int playWahWahSound() {
        return playRawSound(R.raw.personal_worst);
    }

    private int playRawSound(int rawSound) {
        return playSound(String.valueOf(rawSound), NORMAL_SOUND_PRIORITY);
    }

    /**
     * Play the specified type of sound for the given exercise
     * 
     * @param exerciseId
     * @param type
     * @return result code
     */
    public int playSound(int exerciseId, FitnessFlowSound.SoundType type) {
        int result = 0;

        Log.verbose(TAG, "playSound(). Trying to play %s for exercise %d.", type.toString(),
                exerciseId);

        FitnessFlowExercise exercise = getExerciseById(exerciseId);
        if (exercise == null) {
            Log.warning(TAG, "Could not find exercise for id %d.", exerciseId);
            return result;
        }

        FitnessFlowSound sound = null;
        int priority = 0;
        switch (type) {
            case TITLE:
                sound = exercise.getTitleSound();
                priority = TITLE_SOUND_PRIORITY;
                break;
            case SETUP:
                sound = exercise.getSetupSound();
                priority = SETUP_SOUND_PRIORITY;
                break;
            case SHORT_DESC:
                sound = exercise.getShortDescSound();
                priority = SHORT_DESC_SOUND_PRIORITY;
                break;
            default:
                return result;
        }

        // SOUND_DOES_NOT_EXIST means the exercise has no sound of this type, which playRandomSound treats as "try
        // another source". 0 means the sound exists but was skipped or failed to play.
        result = (sound == null) ? FitnessFlowSound.SOUND_DOES_NOT_EXIST : playSound(sound, priority);
        return result;
    }

    private int playSound(FitnessFlowSound sound, int priority) {
        // Returns 0 without playing when a replay session leaves too little time for the sound.
        // Callers then leave the sound out of the history.
        return ((sound == null) || !canPlaySoundInTimeRemaining(sound)) ? 0
                : playSound(sound.getKey(), priority);
    }

    public int playRandomSound() {
        int result;
        // getRandomInt(100) returns 0 to 99, so values 61 to 99 (39 of 100) try a tip or
        // motivation sound first and 0 to 60 (61 of 100) try a generic sound first. A SOUND_DOES_NOT_EXIST result
        // means the first source had nothing to offer, so the other source is tried; a 0 result
        // does not fall back.
        if (getRandomInt(100) > GENERIC_ODDS) {
            result = playTipMotivationSound();
            if (result == FitnessFlowSound.SOUND_DOES_NOT_EXIST) {
                result = playGenericSound();
            }
        } else {
            result = playGenericSound();
            if (result == FitnessFlowSound.SOUND_DOES_NOT_EXIST) {
                result = playTipMotivationSound();
            }
        }
        return result;
    }

    public int playTipMotivationSound() {
        // SOUND_DOES_NOT_EXIST also covers "no current exercise", so playRandomSound falls back to the generic
        // sounds.
        int result = FitnessFlowSound.SOUND_DOES_NOT_EXIST;
        
        FitnessFlowExercise exercise = getExerciseById(getCurExerciseId());
        if (exercise != null) {
            List<FitnessFlowSound> soundList = exercise.getRandomSoundsList();
            FitnessFlowSound sound = mSoundHistoryList.getNewRandomItemFromCollection(soundList);
            if (sound != null) {
                result = playSound(sound, NORMAL_SOUND_PRIORITY);
                // Only sounds that actually started go into the history, so a skipped sound can
                // still be picked next time.
                if (result != FitnessFlowSound.SOUND_POOL_ERROR) {
                    updateSoundHistory(sound);
                }
            }
        } 
        
        return result;
    }

    public int playGenericSound() {
        int result;
        ArrayList<FitnessFlowSound> soundList;
        int sessionDuration = getSessionDuration();
        // The cutoffs are in seconds: 6 * 60 = 360 and 15 * 60 = 900. Example: at 400 seconds into
        // the session the mid list is used, and from 900 seconds on the late list.
        if (sessionDuration < EARLY_MOTIVATION_CUTOFF) {
            soundList = mEarlyGenericSounds;
        } else if (sessionDuration < MID_MOTIVATION_CUTOFF) {
            soundList = mMidGenericSounds;
        } else {
            soundList = mLateGenericSounds;
        }
        FitnessFlowSound sound = mSoundHistoryList.getNewRandomItemFromCollection(soundList);
        if (sound != null) {
            result = playSound(sound, NORMAL_SOUND_PRIORITY);
            if (result != FitnessFlowSound.SOUND_POOL_ERROR) {
                updateSoundHistory(sound);
            }
        } else {
            // SOUND_DOES_NOT_EXIST here means the current time band has no unplayed generic sound.
            result = FitnessFlowSound.SOUND_DOES_NOT_EXIST;
        }
        
        return result;
   }

    public int playTimeElapsedSound() {
        Log.verbose(TAG, "playTimeElapsedSound()");
        int secondsElapsed = getCurExerciseDuration();
        // Null when no sound exists for this number of seconds. Nothing plays, and the result
        // stays 0.
        Integer soundResourceId = ResourceUtil.getTimeElapsedSoundId(secondsElapsed);
        int result = 0;
        if (soundResourceId != null) {
            Log.verbose(TAG, "Playing sound %d for time %d", soundResourceId, secondsElapsed);
            result = playRawSound(soundResourceId);
            
            // unload the sound right after starting it
            Integer loadId = mSoundPoolHash.remove(String.valueOf(soundResourceId));
            if (loadId != null) {
                mSoundPool.unload(loadId);
            }
        } else {
            Log.warning(TAG, "No sound found for time %d.", secondsElapsed);
        }

        // The next sound is loaded even when nothing was found or played for this time, so the
        // chain keeps going.
        loadNextTimeElapsedSound(secondsElapsed);
        
        return result;
    }
    
    /*
     * Clear any loaded time elapsed sound - to be run at the start of an exercise
     */
    private void clearTimeElapsedSounds() {
        // Every time-elapsed resource key is removed, since which one is loaded depends on how far
        // the last exercise got.
        for (ResourceUtil.TimeElapsedSounds sound : ResourceUtil.TimeElapsedSounds.values()) {
            Integer soundId = mSoundPoolHash.remove(String.valueOf(sound.resId()));
            if (soundId != null) {
                Log.verbose(TAG, "Unloading %d", soundId);
                mSoundPool.unload(soundId);
            }
        }
    }
    
    
    /*
     * Load the next time elapsed sound using the passed in number of seconds
     * already elapsed to lookup the next sound resource
     */
    public void loadNextTimeElapsedSound(int prevSecondsElapsed) {
        Log.verbose(TAG, "loadNextTimeElapsedSound(%d)", prevSecondsElapsed);
        Integer soundResourceId = ResourceUtil.getNextTimeElapsedSoundId(prevSecondsElapsed);
        
        if (soundResourceId != null) {
            Log.verbose(TAG, "Loading %s",  soundResourceId);
            // Stored under the resource id as a string, the same key playRawSound looks up.
            int loadId = mSoundPool.load(this, soundResourceId, 1); 
            mSoundPoolHash.put(String.valueOf(soundResourceId), loadId);
        } else {
            Log.warning(TAG, "No sound found after time %d.", prevSecondsElapsed);
        }
    }

    private int playSound(String soundKey, int priority) {
        int result = 0;
        if (soundKey == null) {
            Log.warning(TAG, "Can't play sound for null text.");
        } else {
            Log.verbose(TAG, "Trying to play sound for key: %s", soundKey);
            Integer soundId = mSoundPoolHash.get(soundKey);
            if (soundId == null) {
                Log.warning(TAG, "Can't play sound for null Id.");
            } else if (mSoundPool == null) {
                Log.warning(TAG, "Sound Pool has not been created.");
            } else {
                // With a pool of one stream, a new play at equal or higher priority takes over the
                // stream. Title (3) therefore outranks setup (2), short description (1) and normal
                // sounds (0). A SOUND_POOL_ERROR return means nothing played, and the last stream id is then left
                // unchanged.
                result = mSoundPool.play(soundId, 1, 1, priority, NO_REPEAT, PLAYBACK_RATE);
                Log.verbose(TAG, "Playing sound on stream id %d. Sound id: %d text: %s",
                        result, soundId, soundKey);
                if (result == FitnessFlowSound.SOUND_POOL_ERROR) {
                    Log.warning(TAG, "Error playing soundID: %d", soundId);
                } else {
                    mLastPlayedSoundStreamId = result;
                }
            }
        }
        return result;
    }

    /**
     * Return true if the sound can be played based on session time remaining
     */
    private boolean canPlaySoundInTimeRemaining(FitnessFlowSound sound) {
        boolean canPlay = false;
        FitnessSession replaySession = mEngine.getReplaySession();

        if (replaySession == null) {
            canPlay = true;
        } else {
            // make sure there is sufficient time left for the sound, 
            // we must pad the time because our recorded lengths are not exact and there might be cutoff showing
            int soundLengthInMS = sound.getEstimatedLengthInMS() + REPLAY_SOUND_BUFFER;
            // The setup and short description sounds play back to back, so the time check must
            // cover both.
            if (sound.getType() == FitnessFlowSound.SoundType.SETUP) {
                // setup sound is always paired with short description sound
                FitnessFlowExercise exercise = getExerciseById(sound.getExerciseId());
                if (exercise != null) {
                    FitnessFlowSound shortDescSound = exercise.getShortDescSound();
                    soundLengthInMS += (shortDescSound == null) ? 0 : shortDescSound.getEstimatedLengthInMS();
                }
            }
            // Example: a 2500 ms setup sound plus the 1000 ms buffer plus a 1500 ms short
            // description needs 5000 ms. It plays only if the session reports at least 5 seconds
            // left.
            int remainingTimeMS = replaySession.getExerciseSecondsRemaining(getSessionDuration()) * Constants.MS_PER_SECOND;

            Log.debug(TAG, "Need %d ms to play sound. Have %d.", soundLengthInMS, remainingTimeMS);
            if (soundLengthInMS <= remainingTimeMS) {
                canPlay = true;
            } else {
                Log.info(TAG, "Can't play sound of length %d in time %d. Skipping.",
                        soundLengthInMS, remainingTimeMS);
                canPlay = false;
            }
        }
        return canPlay;
    }

    private void setState(ServiceState state) {
        Log.debug(TAG, "Service state change: Old state: %s; new state: %s.", mState.toString(),
                state.toString());
        mState = state;
    }

    // fitness flow service state tracking

    public enum ServiceState {
        UNDEFINED, // not started
        INITIALIZED, // started and initialized
        FITNESS_FLOWING, // started and running a fitness flow session
        FINISHED // finished running a fitness flow session, no new one started
                 // yet
    }

    public static boolean isInitialized() {
        return (mState == ServiceState.INITIALIZED);
    }

    public static boolean isFitnessFlowing() {
        return (mState == ServiceState.FITNESS_FLOWING);
    }

    public static boolean isFinished() {
        return (mState == ServiceState.FINISHED);
    }

    public static ServiceState getState() {
        return mState;
    }

    public boolean isExerciseActive() {
        return isFitnessFlowing() ? mEngine.isActive() : false;
    }

    public boolean isExerciseLoading() {
        return isFitnessFlowing() ? mEngine.isLoading() : false;
    }

    // create a notification of the fitness flow running-in-background
    private Notification createNotification(boolean shouldOpenCompletedExercise, int flags) {
        // The notification reopens the replay activity for a replay session, otherwise the normal
        // workout activity.
        Intent intent = new Intent(this, mEngine.isReplaying() ? FitnessFlowReplayActivity.class : FitnessFlowActivity.class);
        intent.putExtra("notification_source", "service_notification");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Set the info for the views that show in the notification panel.
        String notificationTitle = FitnessFlowApplication.getApplicationName();
        String notificationText = getString(R.string.tap_to_return_to_workout);

        Notification notification = new Notification(R.drawable.ic_fitness_flow, notificationTitle,
                System.currentTimeMillis());

        notification.contentView = NotificationUtil.createCustomView(this, R.drawable.ic_fitness_flow,
                notificationTitle, notificationText);
        notification.contentIntent = contentIntent;
        // Flags are added to any the Notification constructor set rather than replacing them.
        notification.flags |= flags;
        return notification;
    }

    private void putServiceInForegroundWithNotification() {
        Log.info(TAG, "putServiceInForegroundWithNotification()");
        // ongoing notification that returns to the workout activity
        startForegroundCompat(NOTIFICATION_ID,
                createNotification(false, Notification.FLAG_ONGOING_EVENT));
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // only failed loads are reported
        if (status == 0) {
            return;
        }

        // find the key of the sample that failed to load
        String keyText = null;
        // Linear search of the sample id back to its key, used only for logging. If the sample was
        // already unloaded, no key is found and nothing is reported.
        for (String key : mSoundPoolHash.keySet()) {
            Integer cachedSoundId = mSoundPoolHash.get(key);
            if ((cachedSoundId != null) && (cachedSoundId == sampleId)) {
                keyText = key;
                break;
            }
        }
        if (keyText != null) {
            Log.error(TAG, "Sound Load Error: %d for sample %d and uri %s.", status, sampleId,
                    keyText);
            GanUtil.trackEventCategory("service_errors", "sound_load", keyText);
        }
    }

    @Override
    public void onSoundReady(FitnessFlowSound sound) {
        if (FitnessFlowSound.isGenericSound(sound.getType())) {
            addGenericSound(sound);
        } else {
            addSoundToExercise(sound);
        }
    }

    @Override
    public void onExerciseListLoaded(List<FitnessFlowExercise> exercises) {
        // A non-null list needs no action here. Completion is reported later through
        // onAllExercisesReady.
        if (exercises == null) {
            // failed to get the exercise list - notify that loading has finished
            notifyExerciseLoadingFinished();
        }
    }

    @Override
    public void onExerciseReady(FitnessFlowExercise exercise) {
        final int id = exercise.getId();
        Log.verbose(TAG, "onExerciseReady() called with exercise %d", id);

        // do not add exercises to the map which are out of scope - it is possible that these
        // have been queued up on the threadpool while the user was switching scopes and
        // will result in bad exercises
        if (!exercise.hasEquipmentScope(mCurrentEquipmentScopes) || !exercise.hasBodyScope(mCurrentBodyScopes)) {
            Log.verbose(TAG, "Out of scope - ignoring");
            return;
        }

        // if this is the loading or running exercise, its sounds are swapped for the new ones
        BaseExerciseInfo loadingExercise = mEngine.getLoadingExercise();
        // Same rule as addSoundToExercise: the live exercise is the loading one if any, otherwise
        // the running one. Its sounds must be unloaded before the map entry is replaced, because
        // afterwards they could no longer be reached.
        boolean shouldUnloadExercise = ((loadingExercise == null) && (getCurExerciseId() == id)) || 
                 ((loadingExercise != null) && (loadingExercise.getId() == id));
        if (shouldUnloadExercise) {
            unloadExerciseSounds(id);
        }
        // put returns the previous entry, so the activity hears about each id only once. Updates
        // to the live exercise reload its sounds instead.
        FitnessFlowExercise oldExercise = mExerciseMap.put(id, exercise);
        if (oldExercise == null) {
            // only notify that we got a new exercise once
            notifyNewExerciseAdded(id);
        } else if (shouldUnloadExercise) {
            // reload the sounds of the updated active exercise
            loadExerciseSounds(id);
        }
    }

    @Override
    public void onAllExercisesReady() {
        notifyExerciseLoadingFinished();
    }

    @Override
    public void onContentDownloadComplete() {
        Intent broadcastIntent = FitnessFlowActivity.getContentDownloadCompleteIntent(this);
        sendBroadcast(broadcastIntent);
        Log.verbose(TAG, "onContentDownloadComplete()");
        // Counts only sounds that made it into the generic lists. Sounds dropped in the UNDEFINED
        // state are not counted.
        int numGenericSounds = mEarlyGenericSounds.size() + mMidGenericSounds.size()
                + mLateGenericSounds.size();

        Log.verbose(TAG, "Total exercises in map: %d", mExerciseMap.size());
        Log.verbose(TAG, "Generic sounds downloaded: %d", numGenericSounds);
    }
}
