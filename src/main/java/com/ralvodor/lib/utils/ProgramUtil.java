package com.ralvodor.lib.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ralvodor.lib.Constants;
import com.ralvodor.lib.R;
import com.ralvodor.lib.models.ProgramInstance;
import com.ralvodor.lib.models.ProgramInstanceWorkout;

import java.util.Calendar;

public class ProgramUtil {
    private static final String TAG = ProgramUtil.class.getSimpleName();

    // in days, durations above this that are not whole weeks are rounded up to weeks
    private static final int TWO_WEEKS_IN_DAYS = Constants.DAYS_IN_WEEK * 2;

    // set a minimum percentage display for when programs have not started
    // (i.e. if program has not started, don't show 0%)
    public static final int MIN_PERCENT_PROGRESS = 4;

    /**
     * Relative to today by calendar day in the default time zone, not by exact time.
     */
    public enum Day {PAST, TODAY, FUTURE}

    public enum WorkoutInstanceStatus {UPCOMING, MISSED, SKIPPED, COMPLETE};

    /**
     * Determine the current status of the passed workout in the passed program
     */
    public static WorkoutInstanceStatus getWorkoutInstanceStatus(ProgramInstance
            programInstance, ProgramInstanceWorkout workoutInstance) {
        WorkoutInstanceStatus statusToReturn;
        // Completed takes precedence over skipped if both flags are set. Only workouts that are
        // neither depend on the date.
        if (workoutInstance.mCompleted) {
            statusToReturn = WorkoutInstanceStatus.COMPLETE;
        } else if (workoutInstance.mSkipped) {
            statusToReturn = WorkoutInstanceStatus.SKIPPED;
        } else {
            // A workout scheduled for today is still UPCOMING; it becomes MISSED only from the
            // next day.
            if (isWorkoutInPast(programInstance, workoutInstance))
                statusToReturn = WorkoutInstanceStatus.MISSED;
            else
                statusToReturn = WorkoutInstanceStatus.UPCOMING;
        }
        return statusToReturn;
    }

    /**
     * From a program instance, set the progress bar progress percent for that instance
     */
    public static final void setProgramProgressPercent(final ProgramInstance programInstance, final ProgressBar programProgressBar) {
        final int totalNumberOfWorkouts = programInstance.mProgramInstanceWorkouts.size();
        final int numWorkoutsDone = programInstance.getNumWorkoutsSkippedOrCompleted();
        Log.verbose(TAG, "program progess: %d of %d workouts", numWorkoutsDone, totalNumberOfWorkouts);

        // The bar is workouts done against total, so no percentage is computed. For example, 3 of
        // 12 fills 25%.
        int max = totalNumberOfWorkouts;
        int progress = numWorkoutsDone;

        // check for not started, and set to minimum progress instead
        if (progress == 0) {
            progress = MIN_PERCENT_PROGRESS;
            max = 100;
        }
        programProgressBar.setMax(max);
        programProgressBar.setProgress(progress);
    }

    /**
     * Look through all views in the passed ViewGroup for an ImageView matching
     * the now loaded icon URL, then set the image on the found view (if any)
     * <br/><b>Must be called on the UI thread!</b>
     * @param rootView a ViewGroup to search for matching ImageView
     * @param iconUrlStr URL of the image to set on the ImageView
     * @param drawable the BitmapDrawable to set on the found ImageView
     */
    public static final void updateWorkoutImageFromCache(final ViewGroup rootView, final String iconUrlStr, final BitmapDrawable drawable) {
        if (iconUrlStr == null || rootView == null) {
            return;
        }
        Log.verbose(TAG, "updating image for: " + iconUrlStr);
        // Each direct child's subtree is searched separately, so several matching rows can be
        // updated. findViewWithTag returns only the first match within each child.
        for (int i = 0; i < rootView.getChildCount(); i++) {
            View v = rootView.getChildAt(i);
            if (v == null) {
                continue;
            }
            View viewWithTag = v.findViewWithTag(iconUrlStr);

            if (viewWithTag != null) {
                // A view carrying the URL tag that is not an ImageView is left unchanged.
                if (viewWithTag instanceof ImageView) {
                    ImageView imgView = (ImageView) viewWithTag;
                    imgView.setImageDrawable(drawable);
                }
            }
        }
    }

    /**
     * Is the scheduled day of the passed workout instance in the passed program instance
     * in the past, today or in the future?
     */
    public static Day getWorkoutDay(ProgramInstance programInstance, ProgramInstanceWorkout workoutInstance) {
        Calendar scheduledDateCal = Calendar.getInstance();
        scheduledDateCal.setTime(programInstance.mStartDate);
        // Adding to DAY_OF_YEAR carries into following years, so offsets past December 31 still
        // land on the right date.
        scheduledDateCal.add(Calendar.DAY_OF_YEAR, workoutInstance.mDayOffset);
        // The time is cleared after adding the days, so the comparison below is by calendar day
        // only.
        setCalendarToBeginningOfDay(scheduledDateCal);

        Calendar todayCal = Calendar.getInstance();
        setCalendarToBeginningOfDay(todayCal);

        int compareValue = scheduledDateCal.compareTo(todayCal);
        Day statusToReturn;
        if (compareValue < 0)
            statusToReturn = Day.PAST;
        else if (compareValue > 0)
            statusToReturn = Day.FUTURE;
        else
            statusToReturn = Day.TODAY;
        return statusToReturn;
    }

    public static boolean isWorkoutInPast(ProgramInstance programInstance, ProgramInstanceWorkout workoutInstance) {
        return (getWorkoutDay(programInstance, workoutInstance) == Day.PAST);
    }

    /**
     * Set the time of the passed calendar to the beginning of the day (midnight)
     */
    private static void setCalendarToBeginningOfDay(Calendar cal) {
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Determine the image id to display for the status of a workout (icon representing if it is complete,
     * skipped etc.)
     */
    public static int getImageIdForWorkout(ProgramInstance programInstance, ProgramInstanceWorkout workoutInstance) {
        return getImageIdForStatus(getWorkoutInstanceStatus(programInstance, workoutInstance));
    }

    /**
     * Get the image for the given status
     */
    public static int getImageIdForStatus(final WorkoutInstanceStatus status) {
        int imgId;
        switch (status) {
            case UPCOMING: {
                imgId = R.drawable.ic_workout_dumbbell_mid;
                break;
            }
            case MISSED: {
                imgId = R.drawable.ic_alert_missed_32x32;
                break;
            }
            case SKIPPED: {
                imgId = R.drawable.ic_checkmark_yellow_32x32;
                break;
            }
            case COMPLETE: {
                imgId = R.drawable.ic_checkmark_green_32x32;
                break;
            }
            default: {
                // Unreachable while all four statuses have cases. A status added without a case
                // throws here, and a null status throws NullPointerException at the switch.
                throw new IllegalStateException("Bad workout instance status received");
            }
        }
        return imgId;
    }

    /**
     * Get the text message for the status icon
     */
    public static String getMessageForStatus(Context context, ProgramInstance programInstance, ProgramInstanceWorkout workoutInstance,
                                             WorkoutInstanceStatus status) {
        String messageToReturn;
        Resources res = context.getResources();
        switch (status) {
            case UPCOMING: {
                // include the day of week this was to be done on
                String day = DateUtil.getRelativeDayName(context,
                        programInstance.mStartDate, workoutInstance.mDayOffset, false);
                // The string resource must hold one %s placeholder for the day name.
                messageToReturn = String.format(res.getString(R.string.program_status_this_workout_is_scheduled_for), day);
                break;
            }
            case MISSED: {
                messageToReturn = res.getString(R.string.program_status_workout_missed);
                break;
            }
            case SKIPPED: {
                messageToReturn = res.getString(R.string.program_status_workout_skipped);
                break;
            }
            case COMPLETE: {
                messageToReturn = res.getString(R.string.program_status_workout_complete);
                break;
            }
            default: {
                throw new IllegalStateException("bad workout instance state");
            }
        }
        return messageToReturn;
    }

    /**
     * Get a duration (1 week, 10 days, 2 weeks) string for the passed duration in days
     */
    public static String getDurationAsString(final Context context, final int durationDays, final boolean abbreviated) {
        String durationStr;
        int durationWeeks = durationDays / Constants.DAYS_IN_WEEK;

        // 14 days gives "2 weeks", 10 days gives "10 days", and 15 days rounds up to "3 weeks".
        // Zero days takes this branch with 0 weeks.
        if ((durationDays % Constants.DAYS_IN_WEEK) == 0) // durations in even whole weeks (1,2,3 weeks...)
            durationStr = getFormattedWeekString(context, durationWeeks, abbreviated);
        else if (durationDays > TWO_WEEKS_IN_DAYS) // even week +
            durationStr = getFormattedWeekString(context, durationWeeks + 1, abbreviated);
        else // less than or equal to 2 weeks, just format it as "X day(s)"
            durationStr = context.getResources().getQuantityString(R.plurals.program_duration_number_of_days, durationDays, durationDays);

        return durationStr;
    }

    private static String getFormattedWeekString(final Context context, final int durationWeeks, final boolean abbreviated) {
        return context.getResources().getQuantityString(abbreviated ? R.plurals.program_duration_number_of_weeks_abbrev : R.plurals.program_duration_number_of_weeks, durationWeeks, durationWeeks);
    }
}
