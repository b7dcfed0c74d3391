package com.ralvodor.fitnessflow.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.data.BaseExerciseInfo;
import com.ralvodor.fitnessflow.data.ExerciseInfo;
import com.ralvodor.fitnessflow.data.FitnessFlowExercise;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;

import java.util.Collection;
import java.util.List;

/** Activity for replaying a previous FitnessSession */
public class FitnessFlowReplayActivity extends FitnessFlowBaseVideoActivity {

    private static final String TAG = FitnessFlowReplayActivity.class.getSimpleName();

    /** Returns an intent to start this activity
     */
    public static Intent getStartIntent(Context context) {
        // No extras: the replay session is read from the service once bound.
        return new Intent(context, FitnessFlowReplayActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.verbose(TAG, "onCreate().");
        super.onCreate(savedInstanceState);

        // hide certain options we don't want available in replay mode
        findViewById(R.id.newExerciseButton).setVisibility(View.GONE);
        // In replay the recorded session chooses each exercise, so adding one or resting is not
        // offered.
        findViewById(R.id.restButton).setVisibility(View.GONE);

        // update header title to indicate that this is a list of exercises in the replay
        final TextView scrollText = (TextView)findViewById(R.id.scrollText);
        scrollText.setText(R.string.exercises_in_this_workout);
    }

    @Override
    protected void handleServiceBound() {
        // we can only play if the data passed in is correct.  Show an error dialog to
        // alert user to a problem.
        try {
            // An IllegalStateException from the service or its session check shows the error
            // dialog and leaves the exercise list unfilled.
            getFitnessService().validateReplaySession();
            initializeListView();
        } catch (IllegalStateException ise) {
            GanUtil.trackEventCategory("activity_errors", "replay_ise", ise.getMessage());
            showErrorDialog();
        }
    }

    /** Get the exercise of the replay session to resume at, or null if none */
    @Override
    protected BaseExerciseInfo getExerciseToResume() {
        Log.verbose(TAG, "getExerciseIdToResume()");
        ExerciseInfo curExercise = null;
        try {
            // check first to see if we are replaying a prior workout session -
            // if required, resume at the proper exercise
            FitnessSession s = getFitnessService().getReplaySession();
            if (s != null) {
                // The service's total session time picks the replay exercise, so resuming lands on
                // the exercise the recorded session had at that point. Any failure or missing
                // exercise returns null.
                int duration = getFitnessService().getSessionDuration();
                int index = s.getIndexAtTime(duration);
                curExercise = s.getExercise(index);
                if (curExercise != null) {
                    Log.verbose(TAG, "Following prior session. Resuming exercise %d", curExercise.getId());
                    return curExercise.getBaseInfo();
                }
            }
            return null;
        } catch (IllegalStateException | IllegalArgumentException ise) {
            return null;
        }
    }

    /**
     * During replay mode, update the exercise when the current session expects us to move to a new
     * exercise.  Returns true if a new exercise has been set, false otherwise.
     */
    @Override
    protected boolean checkForNewExercise(int totalSecsElapsed) {
        Log.verbose(TAG, "checkForNewExercise()");
        // check first to see if we are replaying a prior workout session -
        // if required, resume at the proper exercise
        FitnessSession s = null;
        try {
            s = getFitnessService().getReplaySession();
            if (s != null) {
                int index = s.getIndexAtTime(totalSecsElapsed);
                ExerciseInfo exerciseInfo = s.getExercise(index);
                // Comparing with the playing video keeps the same exercise from being reloaded on
                // every check.
                if (exerciseInfo != null && exerciseInfo.getId() != getIdOfCurVideo()) {
                    changeReplayVideo(exerciseInfo.getBaseInfo(), index);
                    return true;
                }
            }
        } catch (IllegalArgumentException | IllegalStateException ise) {
            // fall through - this is unexpected
        }

        // An exception after the session was fetched still reaches the end check. Finishing is
        // posted to the UI thread.
        if (s == null) {
            showErrorDialog();
        } else if (totalSecsElapsed >= s.getSessionDuration()) {
            // have finished the workout
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishWorkout();
                }
            });
        } else {
            return false;
        }

        // either replay reached the end -or- a replay error happened - do not
        // make a new video
        return true;
    }


    @Override
    protected void handleExerciseLoaded(int exerciseId) {

    }

    @Override
    protected void handleAllExercisesLoaded(List<Integer> exerciseIds) {

    }

    @Override
    protected void handleContentDownloadComplete() {

    }

    @Override
    protected boolean shouldShowInstructionOverlay() {
        return false;
    }

    /** Initialize the list that shows each exercise in the workout*/
    private void initializeListView() {
        Collection<BaseExerciseInfo> replayExercises = null;
        try {
            FitnessSession session = getFitnessService().getReplaySession();
            replayExercises = session == null ? null : session.getExerciseList();
        } catch (IllegalStateException ise) {}

        // The adapter is attached only when the session gives a list; otherwise the list stays
        // empty.
        if (replayExercises != null) {
            mAdapter.setExercises(replayExercises);
            mExerciseListView.setAdapter(mAdapter);
        }
    }

    private void changeReplayVideo(final BaseExerciseInfo newExercise, final int newExerciseIndex) {
        if (newExercise == null) {
            GanUtil.trackEventCategory("activity_errors", "replay_null_exercise");
        }

        // see if the new exercise is for a break in the workout
        FitnessFlowExercise restExercise = null;
        try {
            restExercise = getFitnessService().getRestExercise();
        } catch (IllegalStateException ise) {
            // should never happen
        }

        // A rest is recognized only by an id equal to the service's rest exercise. Without one,
        // every exercise plays as a video, and a null exercise goes to changeCurrentVideo.
        final boolean isResting = (newExercise != null) && (restExercise != null) && (newExercise.getId() == restExercise.getId());

        // run UI updates on UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isResting) {
                    startRestExercise();
                } else {
                    changeCurrentVideo(newExercise);
                }
                // The list was filled from this session's exercise list, so the replay index is
                // used as the row position.
                mExerciseListView.smoothScrollToPosition(newExerciseIndex);
            }
        });
    }
}
