/*
 * Builds click listeners that fill an SMS text from a string resource and open the device's
 * messaging app through promptToSendSMS. Every listener passes three format arguments in the same
 * order: the item's title or name, the app name, and a download URL. The started, completed and
 * tracked listeners use the full download URL with tag "sca". The plain workout listener uses the
 * short URL with tag "sa" and is the only listener that logs an analytics event.
 * getShareAppViaSmsIntent builds the same intent without starting it.
 */
package com.ralvodor.lib.sharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ralvodor.lib.R;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.ProgramInstance;
import com.ralvodor.lib.models.WorkoutObject;
import com.ralvodor.lib.utils.GanUtil;

public class SmsShareUtil {

    public static View.OnClickListener getShareStartedProgramViaSmsListener(final Activity activity,
                                                                            final ProgramInstance program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The message is formatted inside onClick rather than when the listener is made,
                // so it reads the program's name at the moment of the click.
                String message = activity.getString(R.string.just_started_program_sms_message);
                message = String.format(message, program.mProgramTemplate.mName,
                        RalvodorApplication.getMainApp().getApplicationName(),
                        RalvodorApplication.getMainApp().getApplicationDownloadUrl("sca"));
                promptToSendSMS(activity, message);
            }
        };
    }

    public static View.OnClickListener getShareCompletedProgramViaSmsListener(final Activity activity,
                                                                              final ProgramInstance program) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = activity.getString(R.string.just_completed_program_sms_message);
                message = String.format(message, program.mProgramTemplate.mName,
                        RalvodorApplication.getMainApp().getApplicationName(),
                        RalvodorApplication.getMainApp().getApplicationDownloadUrl("sca"));
                promptToSendSMS(activity, message);
            }
        };
    }

    public static View.OnClickListener getShareTrackedWorkoutViaSmsListener(final Activity activity,
                                                                            final WorkoutObject workout) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tracked-workout listener differs from the plain workout listener below only
                // in its resource, and it logs no analytics event.
                String message = activity.getString(R.string.just_did_workout_sms_message);
                message = String.format(message, workout.getTitle(),
                        RalvodorApplication.getMainApp().getApplicationName(),
                        RalvodorApplication.getMainApp().getApplicationDownloadUrl("sca"));
                promptToSendSMS(activity, message);
            }
        };
    }

    public static View.OnClickListener getShareWorkoutViaSmsListener(final Activity activity,
                                                                    final WorkoutObject workout)  {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = activity.getString(R.string.share_workout_sms_message);
                message = String.format(message, workout.getTitle(),
                        RalvodorApplication.getMainApp().getApplicationName(),
                        RalvodorApplication.getMainApp().getShortApplicationDownloadUrl("sa"));
                promptToSendSMS(activity, message);
                GanUtil.trackEventCategory("view_workout_share_sms", "prompt");
            }
        };
    }

    /**
     * Prompt user to send an SMS via existing SMS app on device
     * @param activity
     * @param message
     */
    public static void promptToSendSMS(Activity activity, String message) {
        // When no installed app handles the messaging intent, startActivity throws
        // ActivityNotFoundException. The user then sees a long toast, and nothing is rethrown.
        try {
            // ACTION_VIEW with the MIME type "vnd.android-dir/mms-sms" and an "sms_body" extra
            // opens a messaging composer with the text already filled in.
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.putExtra("sms_body", message);
            sendIntent.setType("vnd.android-dir/mms-sms");
            activity.startActivity(sendIntent);
        } catch (ActivityNotFoundException anf) {
            Toast.makeText(activity, R.string.no_sms_app_available,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike promptToSendSMS, this returns the intent unstarted. The caller must start it and
     * handle ActivityNotFoundException itself.
     */
    public static Intent getShareAppViaSmsIntent(String message) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.putExtra("sms_body", message);
        intent.setType("vnd.android-dir/mms-sms");
        // The analytics event is logged when the intent is built, whether or not it is ever
        // started.
        GanUtil.trackEventCategory("view_app_share_sms", "prompt");
        return intent;
    }
}
