package com.ralvodor.fitnessflow.app;

import com.ralvodor.fitnessflow.data.BaseExerciseInfo;
import com.ralvodor.fitnessflow.data.ExerciseInfo;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.lib.Constants;
import com.ralvodor.lib.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine that processes events during a workout / active Exercise
 */
public class FitnessFlowEngine {

    private static final String TAG = FitnessFlowEngine.class.getSimpleName();

    // exercises shorter than this length (in seconds), will not be included in the final list of exercises
    public static final int MIN_VALID_EXERCISE_SECS = 5;

    // list of all exercises performed
    private final List<ExerciseInfo> mDoneExercises = new ArrayList<>();

    // exercise whose video is currently being loaded, if any
    private BaseExerciseInfo mLoadingExercise;

    /**
     * INACTIVE is a user pause and LOADING a pause while a video loads. Both time the pause from
     * mCurExerciseStartPauseMS.
     */
    private enum EngineState {
        NOT_STARTED, INACTIVE, LOADING, ACTIVE, FINISHED
    }

    private EngineState mState;

    // start time of the current exercise, in milliseconds since a random origin in the past
    private long mStartCurExerciseMS;

    // time at which the current exercise was paused
    private long mCurExerciseStartPauseMS;

    // total number of seconds the current exercise has been paused
    private int mCurExerciseTotalPauseSecs;

    // the total duration of all completed exercises
    private int mCompletedExerciseSecs;

    // a replay session if we are in replay mode
    private FitnessSession mReplaySession;

    // NOTE: this is a replay index to the CURRENT index of exercise being replayed
    private int mCurReplayIndex;

    public FitnessFlowEngine() {
        reset();
    }

    /**
     * Also drops the replay session, so setReplaySession must be called again after a reset.
     */
    public void reset() {
        mDoneExercises.clear();
        mLoadingExercise = null;
        mReplaySession = null;
        mCurReplayIndex = 0;
        mStartCurExerciseMS = 0;
        mCurExerciseStartPauseMS = 0;
        mCurExerciseTotalPauseSecs = 0;
        mCompletedExerciseSecs = 0;
        mState = EngineState.NOT_STARTED;
    }

    /**
     * Restarts the replay at the first exercise. Null leaves replay mode.
     */
    public void setReplaySession(FitnessSession session) {
        mReplaySession = session;
        mCurReplayIndex = 0;
    }

    public boolean isReplaying() {
        return mReplaySession != null;
    }

    public FitnessSession getReplaySession() {
        return mReplaySession;
    }

    /** Get the ID of the current exercise being performed, or EXERCISE_ID_ERROR if none */
    public int getCurExerciseId() {
        ExerciseInfo curExercise = getCurExerciseInfo();
        return curExercise == null ? BaseExerciseInfo.EXERCISE_ID_ERROR : curExercise.getId();
    }

    /** Get the current exercise being performed, or null if none */
    public BaseExerciseInfo getCurExercise() {
        ExerciseInfo curExercise = getCurExerciseInfo();
        return curExercise == null ? null : curExercise.getBaseInfo();
    }

    /**
     * The last entry is the exercise in progress. It is added when started, not when finished.
     */
    private ExerciseInfo getCurExerciseInfo() {
        return mDoneExercises.isEmpty() ? null : mDoneExercises.get(mDoneExercises.size() -1);
    }

    /** Indicate the engine should transition to a start mode with the specified exercise */
    public void startExercise(BaseExerciseInfo exerciseInfo) {
        if (isFinished()) {
            Log.error(TAG, "startExercise called after engine has finished -- ignoring.");
            return;
        }

        if (exerciseInfo == null) {
            Log.error(TAG, "startExercise called with null exercise!");
            return;
        }

        final int exerciseId = exerciseInfo.getId();
        // System.nanoTime is monotonic, so only differences between these values mean anything.
        // Wall-clock changes do not affect durations.
        final long curMS = System.nanoTime() / Constants.NANOSECONDS_PER_MS;
        Log.info(TAG, "startExercise() called with exercise: %d", exerciseId);
        // Same id as the current exercise: no new entry is made, and a paused or loading exercise
        // resumes with its pause time counted.
        if (getCurExerciseId() == exerciseId) {
            Log.info(TAG, "Exercise unchanged -- resuming or ignoring.");
            // resume if necessary
            if (isInactive() || isLoading()) {
                resumeActiveState(curMS);
            }

        } else {
            // starting a new exercise
            startNewExercise(exerciseInfo, curMS);
        }

        // back to the active state
        mLoadingExercise = null;
        // Reached on both branches, so even a first call from NOT_STARTED ends ACTIVE and clears
        // any pending load.
        mState = EngineState.ACTIVE;
    }

    /** Tell the engine that a new video is being loaded and pause during that (transition) time */
    public void setLoadingExercise(BaseExerciseInfo loadingExercise) {
        // loadingExercise must not be null.
        Log.verbose(TAG, "setLoadingExercise() called with exercise %s (%d).",
                loadingExercise.getTitle(), loadingExercise.getId());

        if (loadingExercise.equals(mLoadingExercise)) {
            Log.verbose(TAG, "Exercise already set -- ignoring.");
            return;
        }

        final long curMS = System.nanoTime() / Constants.NANOSECONDS_PER_MS;

        // Starting first makes the state ACTIVE, so the branch below records the pause start and
        // loading time is not counted as exercise time.
        if (!isStarted()) {
            startExercise(loadingExercise);
        }

        // start monitoring pause duration
        if (isActive()) {
            Log.verbose(TAG, "Pausing at %d.", curMS);
            mCurExerciseStartPauseMS = curMS;
        }

        mState = EngineState.LOADING;
        mLoadingExercise = loadingExercise;
    }

    public BaseExerciseInfo getLoadingExercise() {
        return mLoadingExercise;
    }

    /** Pause the engine */
    public void goInactive() {
        Log.info(TAG, "goInactive().");
        if (isInactive() || isFinished()) {
            Log.error(TAG, "State is %s-- ignoring.", mState.name());
            return;
        }

        // start monitoring pause duration
        if (!isLoading()) {
            final long curMS = System.nanoTime() / Constants.NANOSECONDS_PER_MS;
            Log.info(TAG, "Pausing at %d.", curMS);
            mCurExerciseStartPauseMS = curMS;
        }

        mState = EngineState.INACTIVE;
    }

    public void stop() {
        if (!isStarted()) {
            Log.error(TAG, "Stop called when engine is not started -- ignoring.");
            return;
        }
        Log.info(TAG, "stop().");
        final long curMS = System.nanoTime() / Constants.NANOSECONDS_PER_MS;
        finishCurrentExercise(curMS);
        mLoadingExercise = null;
        mState = EngineState.FINISHED;
    }

    public int getCurExerciseDuration() {
        // do not return a time if the workout hasn't started yet
        if (mStartCurExerciseMS == 0 || isFinished() || getCurExerciseInfo() == null) {
            return 0;
        } else {
            final long curMS = System.nanoTime() / Constants.NANOSECONDS_PER_MS;
            // total time elapsed since exercise started
            long elapsedMS = curMS - mStartCurExerciseMS;
            // total time elapsed while in pause state, if workout is currently paused
            long pausedMS = (mCurExerciseStartPauseMS == 0) ? 0 : (curMS - mCurExerciseStartPauseMS);
            // elapsed time with pause time removed
            return (int)((elapsedMS - pausedMS)/Constants.MS_PER_SECOND) - mCurExerciseTotalPauseSecs;
        }
    }

    /**
     * Finished exercises only; the one in progress is added when it finishes.
     */
    public int getCompletedExerciseDuration() {
        return mCompletedExerciseSecs;
    }

    /** Get the list of done exercises. This should only be called after stop has been called */
    public List<ExerciseInfo> getCompletedExercisesList() {
        Log.info(TAG, "getCompletedExerciseList().");
        if (!isFinished()) {
            Log.warning(TAG, "getWorkout called before workout has ended!");
        }
        return mDoneExercises;
    }

    /**
     * finishCurrentExercise runs first and may drop a too-short last entry, so the lookup below
     * then sees the entry before it. Example: A, then B for 3 s, then A again. B is removed and A
     * keeps its instance, adding the new time to it.
     */
    private void startNewExercise(BaseExerciseInfo exerciseInfo, long curMS) {
        // if we were previously doing an exercise, finish it first
        finishCurrentExercise(curMS);

        // start the current excercise
        Log.info(TAG, "startNewExercise: Starting exercise %d at %d.", exerciseInfo.getId(), curMS);

        ExerciseInfo lastExercise = getCurExerciseInfo();
        // special case -- if the user repeated the same exercise just finished, w/o a rest in between,
        // the existing exercise instance is kept
        if (lastExercise == null || lastExercise.getId() != exerciseInfo.getId()) {
            mDoneExercises.add(new ExerciseInfo(exerciseInfo)); // add a new exercise to end of list
        }
        mStartCurExerciseMS = curMS;
        mCurExerciseStartPauseMS = 0;
    }

    private void resumeActiveState(long resumeMS) {
        if (!isStarted()) {
            // this should never happen
            Log.error(TAG, "Cannot resume in state %s.", mState.name());
            return;
        }

        ExerciseInfo curExercise = getCurExerciseInfo();
        if (curExercise == null) {
            // should never get here
            return;
        }

        Log.info(TAG, "Resuming exercise %d at %d.", curExercise.getId(), resumeMS);
        // The cast applies to the millisecond difference before dividing, and fractions are
        // dropped on each pause. A 2500 ms pause adds 2 s.
        final int pauseDuration = (int)(resumeMS - mCurExerciseStartPauseMS)/Constants.MS_PER_SECOND;
        mCurExerciseTotalPauseSecs += pauseDuration;
        Log.info(TAG, "After resume, exercise has been paused a total of %d seconds.",
                mCurExerciseTotalPauseSecs);

        mCurExerciseStartPauseMS = 0;
    }

    /**
     * Closes the exercise at the end of the done list. It only acts while started, so stop() must
     * call it before moving to FINISHED. An exercise shorter than MIN_VALID_EXERCISE_SECS is
     * dropped from the list. In replay mode the length comes from the replay session instead of
     * the clock.
     */
    private void finishCurrentExercise(long finishMS) {
        Log.info(TAG, "finishCurrentExercise().");
        // mark the current exercise as done
        if (isStarted()) {
            ExerciseInfo curExercise = getCurExerciseInfo();
            if (curExercise == null) {
                Log.info(TAG, "No current exercise to finish.");
                return;
            }

            // add any additional pause time if necessary
            if (mCurExerciseStartPauseMS != 0) {
                // A pause still running at finish counts up to finishMS.
                mCurExerciseTotalPauseSecs += ((int)(finishMS - mCurExerciseStartPauseMS)/Constants.MS_PER_SECOND);
            }

            // The number of seconds for this exercise instance, not counting pauses
            final int duration = (int)((finishMS - mStartCurExerciseMS)/Constants.MS_PER_SECOND)
                    - mCurExerciseTotalPauseSecs;

            // NOTE: the current exercise may be the same as the previous exercise, which was ended by
            // a rest.  In this case the duration will be added below to the duration of the previous
            // exercise instance
            final int totalDuration = curExercise.getDurationSecs() + duration;

            // if we are in replay mode, get the current exercise being replayed, which MUST be the same
            // one just finished at this point
            if (isReplaying()) {
                // NOTE: mCurReplayIndex is the index to the CURRENT index of the current exercise
                // being replayed
                ExerciseInfo curReplayExercise = mReplaySession.getExercise(mCurReplayIndex);

                // since we are in replay mode, log the duration from the replay session data
                // instead of calculating it from transition times
                final int replayDuration = curReplayExercise.getDurationSecs();
                // set exercise duration based on replay data
                curExercise.setDurationSecs(replayDuration);
                // The replay index advances once per finished exercise, so finished exercises map
                // onto the replay session in order. The short-exercise check does not apply here.
                mCompletedExerciseSecs += replayDuration;

                // prepare the index for the next replay exercise
                mCurReplayIndex++;

                Log.info(TAG, "REPLAY: Exercise %d, %s.  Duration: %d secs.",
                        curExercise.getId(), curExercise.getTitle(), replayDuration);

            } else {
                // totalDuration includes seconds already stored on a reused instance. Example:
                // start at 10000 ms, finish at 75000 ms and 10 s paused gives 65 - 10 = 55 s for
                // this stretch.
                if (totalDuration < MIN_VALID_EXERCISE_SECS) {
                    // exercise too short to count - remove from list of done exercises
                    mDoneExercises.remove(mDoneExercises.size() - 1);

                } else {
                    // save duration of exercise -- if this is being repeated then add to the
                    // previous duration of this exercise instance (if any)
                    curExercise.setDurationSecs(totalDuration);
                    // Only this stretch's seconds are added. An earlier stretch of the same
                    // instance was already counted when it finished.
                    mCompletedExerciseSecs += duration;
                }

                Log.info(TAG, "Exercise %d, %s.  Duration: %d secs.  Paused: %d secs.",
                        curExercise.getId(), curExercise.getTitle(),  duration, mCurExerciseTotalPauseSecs);
            }

            // setup for processing the next exercise
            mCurExerciseStartPauseMS = 0;
            // Pause counters are cleared for the next exercise. startNewExercise sets a new start
            // time.
            mCurExerciseTotalPauseSecs = 0;
        }
    }

    /**
     * NOT_STARTED and FINISHED are the only states not counted as started.
     */
    public boolean isStarted() {
        return isActive() || isInactive() || isLoading();
    }

    public boolean isActive() {
        return mState == EngineState.ACTIVE;
    }

    public boolean isLoading() {
        return mState == EngineState.LOADING;
    }

    public boolean isInactive() { return mState == EngineState.INACTIVE; }

    public boolean isFinished() { return mState == EngineState.FINISHED; }

}
