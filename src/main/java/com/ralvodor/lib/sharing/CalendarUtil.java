package com.ralvodor.lib.sharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.ralvodor.lib.Constants;
import com.ralvodor.lib.R;
import com.ralvodor.lib.models.WorkoutObject;
import com.ralvodor.lib.tasks.WorkoutObjectLoader;
import com.ralvodor.lib.utils.GanUtil;

import java.util.Calendar;

/**
 * Static helper that opens the device calendar's event editor with a workout event already filled
 * in.
 */
public class CalendarUtil {

    /**
     * Add a calendar event to start at tomorrow (factoring in scheduled start time) and timed for duration of workout
     * @param context
     * @param wo
     */
    public static void addEvent(final Activity context, final WorkoutObject wo) {
        try {
            GanUtil.trackEventCategory("calendar", "add_event", context.getClass().getSimpleName());
            // Start is now plus one day, minus the workout length. At 09:00 with a 1800-second
            // workout, the start is tomorrow at 08:30.
            Calendar beginTime = Calendar.getInstance();
            beginTime.add(Calendar.DATE, 1); // workout event starts tomorrow;
            // since scheduled event will have time factored in, lets go with starting event with scheduled time to match it
            beginTime.add(Calendar.SECOND, -1 * wo.mTotalTimeInSeconds);
            // Rounds to the nearest quarter hour. Minutes 0-7 become :00, 8-21 become :15, 22-36
            // become :30, 37-51 become :45, and 52-59 become :00 of the next hour. For example,
            // 10:23 becomes 10:30.
            int curMinute = beginTime.get(Calendar.MINUTE);
            if (curMinute <= 7) { // align starting minute to be 0, 15, 30 or 45
                beginTime.set(Calendar.MINUTE,  0);
            } else if (curMinute > 7 && curMinute < 22) {
                beginTime.set(Calendar.MINUTE, 15);
            } else if (curMinute >= 22 && curMinute < 37) {
                beginTime.set(Calendar.MINUTE, 30);
            } else if (curMinute >= 37 && curMinute < 52) {
                beginTime.set(Calendar.MINUTE, 45);
            } else { // roll over to next hour
                beginTime.set(Calendar.MINUTE, 0);
                // Calendar.add carries over, so 23:55 becomes 00:00 of the following day.
                beginTime.add(Calendar.HOUR_OF_DAY, 1);
            }

            beginTime.set(Calendar.SECOND, 0);
            beginTime.set(Calendar.MILLISECOND, 0); // sharpen up the starting

            long startMillis = beginTime.getTimeInMillis();
            // The end is the rounded start plus the full workout length, so rounding shifts the
            // event but never shortens it.
            long endMillis = startMillis + (wo.mTotalTimeInSeconds * Constants.MS_PER_SECOND);

            String workoutUrl = wo.webUrl();
            String title = String.format(
                    context.getString(R.string.calendar_workout_event_title),
                    wo.getTitle());

            String desc = String.format(
                    context.getString(R.string.calendar_workout_event_description),
                    workoutUrl, wo.getTitle(), wo.getTimeAsString(), wo.getDifficultyAsString());

            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            // These extra keys are the names the calendar editor reads, so they must keep this
            // spelling.
            intent.putExtra("beginTime", startMillis);
            intent.putExtra("endTime", endMillis);
            intent.putExtra("allDay", false);
            intent.putExtra("title", title);
            intent.putExtra("description", desc);
            context.startActivity(intent);

            // Runs only if the calendar activity launched; the catch below skips it.
            final WorkoutObjectLoader woLoader = new WorkoutObjectLoader(null, workoutUrl);
            woLoader.executeRemoteCallIfNotCached();
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(context, context.getString(R.string.no_calendar_application_found), Toast.LENGTH_LONG).show();

        }

    }
}
