package com.ralvodor.lib.utils;

import com.ralvodor.lib.Constants;
import com.ralvodor.lib.models.ProgramInstance;
import com.ralvodor.lib.models.ProgramInstanceWorkout;
import com.ralvodor.lib.models.ProgramTemplateWorkout;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ProgramTemplateUtil {
    private static final String TAG = ProgramTemplateUtil.class.getSimpleName();

    /**
     * Get the number of full weeks to show in a calendar view for the passed program date
     * even if there are days at the end that are not in the actual program
     */
    public static int getNumFullWeeksToShow(List<ProgramTemplateWorkout> workouts, Date startDate) {

        // derive last offset from ProgramTemplateWorkouts
        int lastOffset = -1;
        // An empty list leaves lastOffset at -1, which gives zero weeks when the start date is a
        // Sunday.
        for (ProgramTemplateWorkout tWorkout : workouts) {
            if (tWorkout.mDayOffsetTemp > lastOffset)
                lastOffset = tWorkout.mDayOffsetTemp;
        }

        return getNumFullWeeksToShow(startDate, lastOffset);
    }

    /**
     * Get the number of full weeks to show in a calendar view for the passed program,
     * even if there are days at the end that are not in the actual program
     */
    public static int getNumFullWeeksForProgram(ProgramInstance program) {

        // derive last offset from ProgramInstanceWorkouts
        int lastOffset = -1;
        for (ProgramInstanceWorkout workout : program.mProgramInstanceWorkouts) {
            if (workout.mDayOffset > lastOffset)
                lastOffset = workout.mDayOffset;
        }

        return getNumFullWeeksToShow(program.mStartDate, lastOffset);
    }

    /**
     * Weeks run Sunday to Saturday whatever the locale's first day of week, because DAY_OF_WEEK
     * always numbers Sunday as 1.
     */
    private static int getNumFullWeeksToShow(final Date startDate, final Integer lastOffset) {
        Calendar startDateCal = Calendar.getInstance();
        startDateCal.setTime(startDate);

        int dayNumberInWeek = startDateCal.get(Calendar.DAY_OF_WEEK); // sun = 1, monday = 2, tues = 3, sat = 7

        // This counts the days from the Sunday before the start through the last workout. For
        // example, a Wednesday start (4) with last offset 10 gives 14 days, so 2 weeks. Offset 11
        // gives 15 days, rounded up to 3 weeks.
        int daysToShow = dayNumberInWeek + lastOffset;
        Log.verbose(TAG, "num days to show: %d", daysToShow);

        // determine complete weeks to show
        int weeksToShow = daysToShow / Constants.DAYS_IN_WEEK;

        // adjust up if need partial week for last day
        if ((daysToShow % Constants.DAYS_IN_WEEK) > 0)
            weeksToShow ++;

        Log.verbose(TAG, "num weeks to show: %d", weeksToShow);
        return weeksToShow;
    }
}
