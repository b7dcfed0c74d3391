package com.ralvodor.lib.models;

import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 
 * Creates mutated WorkoutObject instances by editing the JSONObject representation of the workout
 * This approach is taken because interval sets are primarily defined as JSONObject instances, and
 * they are not kept simple objects within WorkoutObject, so this is a much simpler approach than
 * copying individual object attributes to the mutated object. 
 */
public class WorkoutMutator {

    /***
     * Create a brand new workout object for appending exercises
     * @return a new workout object ready for exercise appending
     * @throws JSONException on error in parsing
     */
    public static WorkoutObject newWorkoutForEditing() throws JSONException {
        User user = RalvodorApplication.getMainApp().getCurrentUser();

        // set empty attributes for new workout
        JSONObject setObj = ExerciseSet.jsonForEmptySet();
        JSONArray sets = new JSONArray();
        sets.put(setObj);

        JSONObject workout_json = new JSONObject();
        // Id 0 is used for a workout that has not been saved. copyWorkoutForEditing uses the same
        // value.
        workout_json.put("id", 0);
        workout_json.put("user_id", user.mId);
        workout_json.put("title", "");
        workout_json.put("interval_sets", sets);

        workout_json.put("created_at", DateUtil.formattedFullDateWithUSLocale());
        workout_json.put("updated_at", DateUtil.formattedFullDateWithUSLocale());
        workout_json.put("guid", StringUtil.getNewGUID());

        return new WorkoutObject(workout_json);
    }

    /***
     * Calculate a new workout instance based on a user making a copy of the passed in workout. Copies the
     * title, difficulty, overview and interval sets of the original so that the user only has to mutate the
     * copy as necessary.
     * @param workout workout to copy for the user
     * @return copy workout
     * @throws JSONException on error parsing JSON
     */
    public static WorkoutObject copyWorkoutForEditing(WorkoutObject workout) throws JSONException {
        JSONObject raw_json = workout.generateJSONObject();
        JSONArray workout_sets = raw_json.getJSONArray("interval_sets");

        User user = RalvodorApplication.getMainApp().getCurrentUser();

        JSONObject workout_json = new JSONObject();
        workout_json.put("id", 0);
        // The copy records the source workout's id as its parent while getting its own id 0, guid
        // and timestamps.
        workout_json.put("parent_interval_timer_id", workout.getId());
        workout_json.put("user_id", user.mId);
        workout_json.put("title", workout.getTitle());
        workout_json.put("difficulty_id", workout.getDifficultyId());
        workout_json.put("overview", workout.getOverview());
        // The interval sets are taken from the original's generated JSON instead of being rebuilt
        // set by set.
        workout_json.put("interval_sets", workout_sets);

        workout_json.put("guid", StringUtil.getNewGUID());
        workout_json.put("created_at", DateUtil.formattedFullDateWithUSLocale());
        workout_json.put("updated_at", DateUtil.formattedFullDateWithUSLocale());

        return new WorkoutObject(workout_json);
    }

    /***
     * Create a new copy of the passed in workout with new title and description fields
     * @param workout to edit
     * @param title new title for copy
     * @param description new description for copy
     * @return mutated workout object
     * @throws JSONException on error in JSON parse
     */
    public static WorkoutObject updateWorkoutTitleAndDescription(WorkoutObject workout, String title, String description)
    throws JSONException
    {
        // Null becomes an empty string because putting a null value into a JSONObject removes the
        // key instead of storing it.
        String newTitle = (title == null) ? "" : title;
        String newDesc = (description == null) ? "" : description;

        JSONObject json = workout.generateJSONObject();
        json.put("title", newTitle);
        json.put("overview", newDesc);
        return new WorkoutObject(json);
    }

    public static WorkoutObject updateWorkoutDifficulty(WorkoutObject workout, int difficultyId) throws JSONException {
        // Only difficulty ids 1 to 3 are accepted. For any other value the same instance is
        // returned, not a new WorkoutObject.
        if ((difficultyId < WorkoutObject.Difficulty.CASUAL) || (difficultyId > WorkoutObject.Difficulty.INTENSE)) {
            return workout;  // do nothing if invalid difficulty id passed in
        }
        JSONObject json = workout.generateJSONObject();
        json.put("difficulty_id", difficultyId);
        return new WorkoutObject(json);
    }

    /***
     * Add an exercise to the end of the given exercise set of the workout
     * @param workout original workout
     * @param setNum the set number to add the exercise to
     * @param addEx the exercise to add
     * @return mutated copy of original workout with the exercise added
     * @throws JSONException on error in JSON parse / construction
     */
    public static WorkoutObject addExerciseToSet(WorkoutObject workout, int setNum, Exercise addEx) throws JSONException {
        JSONObject json = workout.generateJSONObject();
        JSONArray sets = json.getJSONArray("interval_sets");
        // An out-of-range set number returns the passed-in instance unchanged. The same rule
        // applies in every set-indexed method below.
        if ((setNum < 0) || (setNum >= sets.length())) {
            return workout;  // return unmodified workout if invalid exercise set chosen
        }

        JSONObject set = sets.getJSONObject(setNum);
        JSONArray intervalJson = set.getJSONArray("intervals");
        // The exercise is appended, so it becomes the last interval of that set.
        intervalJson.put(addEx.generateJSONObject());
        return new WorkoutObject(json);
    }

    /***
     * Returns a mutated copy of the workout with a replaced exercise
     * @param workout original workout
     * @param setNum the location of the exercise
     * @param exIndex the exercise index within the set
     * @param replaceEx the exercise to place in the index
     * @return mutated workout object with the replaced exercise
     * @throws JSONException on error parsing the original workout, or creating the mutation
     */
    public static WorkoutObject updateExerciseInSet(WorkoutObject workout, int setNum, Exercise replaceEx, int exIndex)
            throws JSONException
    {
        JSONObject json = workout.generateJSONObject();
        JSONArray sets = json.getJSONArray("interval_sets");
        if ((setNum < 0) || (setNum >= sets.length())) {
            return workout;  // return unmodified workout if invalid exercise set chosen
        }
        JSONObject set = sets.getJSONObject(setNum);
        JSONArray intervals = set.getJSONArray("intervals");
        // The index is checked before the put. JSONArray.put(index, value) with an index past the
        // end pads the array with nulls instead of replacing an entry.
        if ((exIndex < 0) || (exIndex >= intervals.length())) {
            return workout;
        }
        intervals.put(exIndex, replaceEx.generateJSONObject());
        return new WorkoutObject(json);
    }

    public static WorkoutObject updateNumRoundsInSet(WorkoutObject workout, int setNum, int rounds)
      throws JSONException
    {
        JSONObject json = workout.generateJSONObject();
        JSONArray sets = json.getJSONArray("interval_sets");
        if ((setNum < 0) || (setNum >= sets.length())) {
            return workout;  // return unmodified workout if invalid exercise set chosen
        }
        JSONObject set = sets.getJSONObject(setNum);
        set.put("interval_repetitions", rounds);
        return new WorkoutObject(json);
    }

    public static WorkoutObject moveExerciseUp(WorkoutObject workout, int exerciseIndex) throws JSONException {
        int targetIndex = exerciseIndex - 1;
        // Exercise indexes are flat across all sets, counted in set order. The bounds check relies
        // on mNumberOfUniqueExercises matching the total number of intervals in the generated JSON.
        if ((targetIndex < 0) || (exerciseIndex < 0) || (exerciseIndex >= workout.mNumberOfUniqueExercises)) {
            return workout;  // cannot make move, invalid index chosen
        }
        JSONObject workoutJson = workout.generateJSONObject();
        JSONArray sets = workoutJson.getJSONArray("interval_sets");
        // look for exercise to be moved, and record it
        int curIndex = 0;
        JSONObject exerciseToMove = null;
        // whether the exercise is the first item of its set
        boolean setLastItem = false;
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.getJSONObject(i);
            JSONArray intervals = set.getJSONArray("intervals");
            for (int j = 0; j < intervals.length(); j++) {
                if (exerciseIndex == curIndex) {
                    exerciseToMove = intervals.getJSONObject(j);
                    if (j == 0) {
                        // for special case of setting last item in previous set
                        setLastItem = true;
                    }

                }
                curIndex++;
            }
        }

        // go through set list again, moving record exercise to new position
        curIndex = 0;
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.getJSONObject(i);
            JSONArray oldIntervals = set.getJSONArray("intervals");
            JSONArray newIntervals = new JSONArray();

            for (int j = 0; j < oldIntervals.length(); j++) {
                // The moved exercise is dropped from its old position. It is written again only at
                // the target.
                if (exerciseIndex == curIndex) {
                    // do not write to new set as it has been removed
                }
                else if (targetIndex == curIndex) {
                    if (!setLastItem) {
                        // insert item before existing index
                        newIntervals.put(exerciseToMove);
                    }
                    newIntervals.put(oldIntervals.get(j));
                    if (setLastItem) {
                        // insert item after existing index
                        newIntervals.put(exerciseToMove);
                    }
                }
                else {
                    // not related to reshuffle
                    newIntervals.put(oldIntervals.get(j));
                }
                curIndex++;
            }
            // update set object with new interval list
            set.put("intervals", newIntervals);
        }
        // A set can become empty when its only exercise moves into a neighbouring set. Empty sets
        // are kept.
        return new WorkoutObject(workoutJson);
    }

    public static WorkoutObject moveExerciseDown(WorkoutObject workout, int exerciseIndex) throws JSONException {
        int targetIndex = exerciseIndex + 1;
        if ((exerciseIndex < 0) || (exerciseIndex >= workout.mNumberOfUniqueExercises) ||
            (targetIndex >= workout.mNumberOfUniqueExercises))
        {
            return workout;  // cannot make move, invalid index chosen
        }
        JSONObject workoutJson = workout.generateJSONObject();
        JSONArray sets = workoutJson.getJSONArray("interval_sets");

        // go through set list moving exercise to new position
        int curIndex = 0;
        JSONObject exerciseToMove = null;
        // whether the exercise is the last item of its set
        boolean setFirstItem = false;
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.getJSONObject(i);
            JSONArray oldIntervals = set.getJSONArray("intervals");
            JSONArray newIntervals = new JSONArray();

            for (int j = 0; j < oldIntervals.length(); j++) {
                if (exerciseIndex == curIndex) {
                    exerciseToMove = oldIntervals.getJSONObject(j);
                    // When the exercise is last in its set, the target is the first item of the
                    // next set. The exercise is placed before that item, so it moves into the next
                    // set. Example: [A,B][C,D], moving index 1 (B) down gives [A][B,C,D]. Moving
                    // index 0 down gives [B,A][C,D].
                    if (j == (oldIntervals.length() - 1)) {
                        // for special case of setting first item in next set
                        setFirstItem = true;
                    }
                }
                else if (targetIndex == curIndex) {
                    if (setFirstItem) {
                        // insert item before existing index
                        newIntervals.put(exerciseToMove);
                    }
                    newIntervals.put(oldIntervals.get(j));
                    if (!setFirstItem) {
                        // insert item after existing index
                        newIntervals.put(exerciseToMove);
                    }
                }
                else {
                    // not related to reshuffle
                    newIntervals.put(oldIntervals.get(j));
                }
                curIndex++;
            }
            // update set object with new interval list
            set.put("intervals", newIntervals);
        }
        return new WorkoutObject(workoutJson);
    }


    /***
     * Create a mutated copy of the workout with an exercise chosen for deletion
     * @param workout the original workout
     * @param exerciseIndex index for exercise deletion
     * @return workout with the exercise deleted
     * @throws JSONException on error parsing original workout
     */
    public static WorkoutObject deleteExercise(WorkoutObject workout, int exerciseIndex) throws JSONException {
        // Deletion uses the same flat index across sets. A set left with no intervals is kept, not
        // removed.
        if ((exerciseIndex < 0) || (exerciseIndex >= workout.mNumberOfUniqueExercises)) {
            return workout;  // exercise index out of range, cannot delete
        }
        JSONObject workoutJson = workout.generateJSONObject();
        JSONArray sets = workoutJson.getJSONArray("interval_sets");

        // go through set list copying over exercises, except chosen exercise to delete
        int curIndex = 0;
        for (int i = 0; i < sets.length(); i++) {
            JSONObject set = sets.getJSONObject(i);
            JSONArray oldIntervals = set.getJSONArray("intervals");
            JSONArray newIntervals = new JSONArray();

            for (int j = 0; j < oldIntervals.length(); j++) {
                if (exerciseIndex == curIndex) {
                    // deleted exercise not written to new array
                }
                else {
                    // write preserved exercise to new array
                    newIntervals.put(oldIntervals.get(j));
                }
                curIndex++;
            }
            // update set object with new interval list
            set.put("intervals", newIntervals);
        }
        return new WorkoutObject(workoutJson);
    }

    /***
     * Delete an exercise set from the master copy of a workout
     * @param workout original workout
     * @param setNum exercise set to delete
     * @return mutated workout with set deleted
     * @throws JSONException on error parsing JSON or creating new workout
     */
    public static WorkoutObject deleteExerciseSet(WorkoutObject workout, int setNum) throws JSONException {
        JSONObject workoutJson = workout.generateJSONObject();
        JSONArray sets = workoutJson.getJSONArray("interval_sets");
        // Any set can be deleted, including the only one, which leaves interval_sets empty.
        if ((setNum < 0) || (setNum >= sets.length())) {
            return workout;  // return unmodified workout if invalid exercise set chosen
        }
        JSONArray newSets = new JSONArray();
        // copy sets to new array, removing selected set to delete
        for (int i = 0; i < sets.length(); i++) {
            if (setNum == i) {
                // selected set to delete is not written to new array
                continue;
            }
            else {
                // write other sets
                newSets.put(sets.get(i));
            }
        }
        // update workout json with new sets
        workoutJson.put("interval_sets", newSets);
        return new WorkoutObject(workoutJson);
    }

    public static WorkoutObject moveExerciseSetUp(WorkoutObject workout, int setNum) throws JSONException {
        int targetIndex = setNum - 1;
        JSONObject workoutJson = workout.generateJSONObject();
        JSONArray sets = workoutJson.getJSONArray("interval_sets");
        // The first set has no set above it, so setNum 0 returns the workout unchanged.
        if ((targetIndex < 0) || (setNum < 0) || (setNum >= sets.length())) {
            return workout;  // cannot make move, invalid index chosen
        }
        JSONArray newSets = new JSONArray();

        // This swaps the entries at targetIndex and setNum. Every other set keeps its position.
        // Example: [S0,S1,S2] with setNum 2 gives [S0,S2,S1].
        for (int i = 0; i < sets.length(); i++) {
            if (targetIndex == i) {
                // move set up
                newSets.put(sets.get(i + 1));
            }
            else if (setNum == i) {
                // place moved exercise set into target spot
                newSets.put(sets.get(i - 1));
            }
            else {
                // preserve existing order
                newSets.put(sets.get(i));
            }
        }
        // update workout json with new sets
        workoutJson.put("interval_sets", newSets);
        return new WorkoutObject(workoutJson);
    }

    public static WorkoutObject moveExerciseSetDown(WorkoutObject workout, int setNum) throws JSONException {
        int targetIndex = setNum + 1;
        JSONObject workoutJson = workout.generateJSONObject();
        JSONArray sets = workoutJson.getJSONArray("interval_sets");
        if ((setNum < 0) || (setNum >= sets.length()) || (targetIndex >= sets.length())) {
            return workout;  // cannot make move, invalid index chosen
        }
        JSONArray newSets = new JSONArray();

        // This is the mirror of moveExerciseSetUp. Example: [S0,S1,S2] with setNum 0 gives
        // [S1,S0,S2]. The last set cannot move down.
        for (int i = 0; i < sets.length(); i++) {
            if (targetIndex == i) {
                // move set down
                newSets.put(sets.get(i - 1));
            }
            else if (setNum == i) {
                // place moved exercise set into target spot
                newSets.put(sets.get(i + 1));
            }
            else {
                // preserve existing order
                newSets.put(sets.get(i));
            }
        }
        // update workout json with new sets
        workoutJson.put("interval_sets", newSets);
        return new WorkoutObject(workoutJson);
    }

    /***
     * Add a new empty exercise set to the end of the workout
     * @param workout the original workout
     * @return mutated workout with new set appended
     * @throws JSONException on error parsing original workout, or creating new one to return
     */
    public static WorkoutObject addNewExerciseSet(WorkoutObject workout) throws JSONException {
        JSONObject workoutJson = workout.generateJSONObject();
        JSONArray sets = workoutJson.getJSONArray("interval_sets");

        JSONObject newSet = ExerciseSet.jsonForEmptySet();
        // The empty set is appended last, so existing set numbers stay the same.
        sets.put(newSet);
        return new WorkoutObject(workoutJson);
    }

}
