/*
 * Builds HTML emails for sharing a program or a workout and hands them to the system share chooser
 * as ACTION_SEND intents of type text/html. The two listener factories wrap shareProgramViaEmail
 * and shareWorkoutViaEmail in click handlers that log an analytics event after the chooser has
 * been started. Each body is put together in a StringBuffer in a fixed order: an opening line, a
 * bold link to the item, detail lines, a download pitch, a call to action and a closing raw link.
 * The HTML is then converted with Html.fromHtml so the links stay clickable.
 * getShareAppViaEmailIntent only builds and returns the chooser intent, so its caller must start
 * it.
 */
package com.ralvodor.lib.sharing;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;

import com.ralvodor.lib.R;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.ProgramInstance;
import com.ralvodor.lib.models.WorkoutObject;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.StringUtil;

public class EmailShareUtil {

    public static View.OnClickListener getShareProgramViaEmailListener(final Activity activity,
                                                                       final ProgramInstance program,
                                                                       final ShareProgramState programState)  {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The share runs before the tracking call, so anything thrown while starting the
                // chooser skips the event. The label joins "prompt_" with the enum constant's
                // name, so ShareProgramState.STARTED gives "prompt_STARTED".
                EmailShareUtil.shareProgramViaEmail(activity, program, programState);
                GanUtil.trackEventCategory("program_share_via_email",
                        "prompt_" + programState);
            }
        };
    }

    public static View.OnClickListener getShareWorkoutViaEmailListener(final Activity activity,
                                                                       final WorkoutObject workout,
                                                                       final ProgramInstance programInstance,
                                                                       final boolean justTracked) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmailShareUtil.shareWorkoutViaEmail(activity, workout, programInstance, justTracked);
                GanUtil.trackEventCategory("view_workout_share_email", "prompt");
            }
        };
    }

    /**
     * programState supplies only the subject and the opening text. That is the only place where
     * STARTED and COMPLETED emails differ, and the rest of the body is built the same way for
     * both.
     */
    public static void shareProgramViaEmail(Activity activity,
                                            ProgramInstance program,
                                            ShareProgramState programState) {
        String subject = programState.getShareEmailSubject(activity, program);

        StringBuffer buf = new StringBuffer();
        buf.append(programState.getShareEmailHeader(activity, program));
        // This one URL, tagged "drd_program_email", is used for both the bold link near the top
        // and the closing link at the bottom.
        String programUrl = program.webUrl("drd_program_email");
        buf.append(String.format("<br/><br/><a href=\"%1$s\"><b>%2$s</b></a>",
                programUrl, program.mProgramTemplate.mName));

        String timeStr = program.getDurationAsString();
        buf.append(activity.getString(R.string.share_program_email_duration_line, timeStr));
        String numWorkoutsStr = program.mProgramTemplate.getNumWorkoutsString();
        buf.append(activity.getString(R.string.share_program_email_workouts_line, numWorkoutsStr));

        // The difficulty line is added only when the string is neither null nor empty. The
        // duration and workout-count lines above it are always added.
        String difficultyStr = program.mProgramTemplate.getDifficultyAsString(false);
        if (!StringUtil.isNullOrEmpty(difficultyStr)) {
            buf.append(activity.getString(R.string.share_program_email_difficulty_line, difficultyStr));
        }

        // The description and the call to action each get their own download URL, built from the
        // distinct tags "drd_program_email_1" and "drd_program_email_2", so the two links in one
        // email differ.
        buf.append(String.format(activity.getString(R.string.share_program_email_description),
                RalvodorApplication.getMainApp().getApplicationDownloadUrl("drd_program_email_1"),
                RalvodorApplication.getMainApp().getApplicationName()));
        buf.append(" ");
        buf.append(String.format(activity.getString(R.string.share_program_email_call_to_action),
                RalvodorApplication.getMainApp().getApplicationDownloadUrl("drd_program_email_2")));

        // add link at end
        buf.append("<br/><br/>");
        // programUrl is passed as both format arguments of the closing-link resource.
        buf.append(String.format(activity.getString(R.string.heres_the_link_), programUrl, programUrl));

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/html");
        // The subject goes in as plain text, while the body below is converted from HTML.
        i.putExtra(Intent.EXTRA_SUBJECT, subject);

        // get html from string buffer b/c we want hyperlinks for the URL
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(buf.toString()));

        // Start popup to select app (but don't do anything on the result)
        Intent emailActivity = Intent.createChooser(i,
                activity.getString(R.string.email));
        // The chooser is started without expecting a result, so nothing here learns whether an
        // email was actually sent.
        activity.startActivity(emailActivity);
    }

    /**
     * justTracked only picks which opening line the body starts with. Everything after that prefix
     * is the same in both cases.
     */
    public static void shareWorkoutViaEmail(Activity activity,
                                            WorkoutObject wo,
                                            ProgramInstance programInstance,
                                            boolean justTracked) {

        String subject = String.format(activity.getString(R.string.share_workout_email_subject),
                wo.getTitle());

        StringBuffer buf = new StringBuffer();
        if (justTracked) {
            buf.append(activity.getString(R.string.just_did_workout_email_body_prefix));
        } else {
            buf.append(activity.getString(R.string.share_workout_email_body_prefix));
        }
        // The workout URL carries the tag "drd_workout_email" and is reused for the closing link
        // at the end of the body.
        String webUrl = wo.webUrl("drd_workout_email");
        buf.append(String.format("<br/><br/><a href=\"%1$s\"><b>%2$s</b></a>",
                webUrl, wo.getTitle()));

        String difficultyStr = wo.getDifficultyAsString();
        if (!StringUtil.isNullOrEmpty(difficultyStr)) {
            buf.append(String.format(activity.getString(R.string.share_workout_email_difficulty_line, difficultyStr)));
        }

        String timeStr = wo.getTimeAsString();
        buf.append(String.format(activity.getString(R.string.share_workout_email_duration_line, timeStr)));

        // The program block is added only when both the instance and its template are present. A
        // workout shared with a null programInstance gets no program line and no program link.
        if (programInstance != null && programInstance.mProgramTemplate != null) {
            buf.append(activity.getString(R.string.share_workout_from_program));
            // The program link comes from getShowProgramUrlAsString rather than webUrl, so it
            // carries no share tag.
            buf.append(String.format("<br/><a href=\"%1$s\"><b>%2$s</b></a>",
                    programInstance.mProgramTemplate.getShowProgramUrlAsString(),
                    programInstance.mProgramTemplate.mName));
        }

        buf.append(String.format(activity.getString(R.string.share_workout_email_description),
                RalvodorApplication.getMainApp().getApplicationDownloadUrl("drd_workout_email_1"),
                RalvodorApplication.getMainApp().getApplicationName()));
        buf.append(" ");
        buf.append(String.format(activity.getString(R.string.share_workout_email_call_to_action),
                RalvodorApplication.getMainApp().getApplicationDownloadUrl("drd_workout_email_2")));

        // add link at end
        buf.append("<br/><br/>");
        buf.append(String.format(activity.getString(R.string.heres_the_link_), webUrl, webUrl));

        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);

        // get html from string buffer b/c we want hyperlinks for the URL
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(buf.toString()));

        // Start popup to select app (but don't do anything on the result)
        Intent emailActivity = Intent.createChooser(i,
                activity.getString(R.string.email));
        activity.startActivity(emailActivity);
    }

    /**
     * The event is logged when the intent is built, not when it is started. A caller that builds
     * the intent but never launches it still records a prompt.
     */
    public static Intent getShareAppViaEmailIntent(Activity activity,
                                                   String subject,
                                                   String message) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);

        // get html from string buffer b/c we want hyperlinks for the URL
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));

        GanUtil.trackEventCategory("view_app_share_email", "prompt");
        return Intent.createChooser(i, activity.getString(R.string.email));
    }
}
