/*
 * Shares program and workout messages through a known Twitter client when one is installed, and
 * otherwise through a generic share chooser. The program and tracked-workout factories format
 * their message when the listener is created, not when it is clicked, so the program name and
 * short URL are fixed at that point. The plain workout factory asks the workout for its message.
 * Every factory ends in getShareViaTwitterListener, whose click calls shareViaTwitter, which asks
 * findTwitterClient for a package-bound intent before falling back to the chooser.
 */
package com.ralvodor.lib.sharing;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.Toast;

import com.ralvodor.lib.R;
import com.ralvodor.lib.models.ProgramInstance;
import com.ralvodor.lib.models.WorkoutObject;
import com.ralvodor.lib.utils.GanUtil;

import java.util.List;

public class TwitterShareUtil {
    public static View.OnClickListener getShareStartedProgramViaTwitterListener(final Activity activity,
                                                                                final ProgramInstance program) {
        // The message is built now, when the listener is created, so a later change to the program
        // is not reflected in the shared text.
        final String shareMessage = String.format(
                activity.getString(R.string.twitter_share_just_started_this_program), program.mProgramTemplate.mName, program.shortUrl());

        final String shareSubject = activity.getString(R.string.share_workout_twitter_subject);
        return getShareViaTwitterListener(activity, shareSubject, shareMessage);
    }

    public static View.OnClickListener getShareCompletedProgramViaTwitterListener(final Activity activity,
                                                                                  final ProgramInstance program) {
        final String shareMessage = String.format(
                activity.getString(R.string.twitter_share_just_completed_this_program), program.mProgramTemplate.mName, program.shortUrl());

        final String shareSubject = activity.getString(R.string.share_workout_twitter_subject);
        return getShareViaTwitterListener(activity, shareSubject, shareMessage);
    }

    public static View.OnClickListener getShareTrackedWorkoutViaTwitterListener(final Activity activity,
                                                                                      final WorkoutObject workout) {
        final String shareMessage = String.format(
                activity.getString(R.string.twitter_share_just_did_this_workout), workout.getTitle(), workout.shortUrl());
        final String shareSubject = activity.getString(R.string.share_workout_twitter_subject);
        return getShareViaTwitterListener(activity, shareSubject, shareMessage);
    }

    /**
     * The message comes from the workout itself rather than from a resource formatted here, and it
     * is also computed when the listener is created.
     */
    public static View.OnClickListener getShareWorkoutViaTwitterListener(final Activity activity,
                                                                         final WorkoutObject workout) {
        final String shareSubject = activity.getString(R.string.share_workout_twitter_subject);
        return getShareViaTwitterListener(activity, shareSubject,
                workout.getTwitterShareMessage(activity));
    }

    public static View.OnClickListener getShareViaTwitterListener(final Activity activity,
                                                                  final String shareSubject,
                                                                  final String shareMessage) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareViaTwitter(activity, shareSubject, shareMessage);
            }
        };
    }

    /**
     * Share a message on Twitter, falling back to a generic share chooser if no Twitter client is found
     * @param activity
     * @param shareSubject
     * @param shareMessage
     */
    public static void shareViaTwitter(Activity activity,
                                       String shareSubject,
                                       String shareMessage) {
        // didShare stays false in two cases: no known client was found, or launching the client
        // threw. Both cases fall through to the generic chooser below.
        boolean didShare = false;
        try {
            Intent sendIntent = findTwitterClient(activity);
            if (sendIntent != null) {
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                activity.startActivity(sendIntent);
                GanUtil.trackEventCategory("twitter_share_workout", "prompt");
                // The event is tracked before didShare is set, so a launch failure above skips
                // both the event and the flag.
                didShare = true;
            }
        } catch (ActivityNotFoundException ex) {

        }

        // The fallback chooser sends the same subject and text as plain text, letting the user
        // pick any app that accepts ACTION_SEND.
        if (!didShare) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                sendIntent.setType("text/plain");
                // The chooser is given a null title, so the system uses its default chooser
                // heading.
                activity.startActivity(Intent.createChooser(sendIntent, null));
                // The fallback path logs the same category and label as the direct client path, so
                // analytics cannot tell the two apart.
                GanUtil.trackEventCategory("twitter_share_workout", "prompt");
            } catch (ActivityNotFoundException ex) {
                // This short toast appears only when even the generic chooser cannot be launched.
                Toast.makeText(activity, activity.getString(R.string.no_twitter_apps_found),
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Returns an ACTION_SEND text/plain intent bound to the first matching Twitter client, or null
     * when none is installed. The outer loop walks the preferred package names in order and the
     * inner loop checks every installed handler, so list order decides priority. For example, if
     * handlers for both "com.twidroid" and "com.twitter.android" are installed, the latter wins
     * because it comes first in the list. A match is by prefix, so any package whose name begins
     * with an entry counts.
     */
    public static Intent findTwitterClient(Activity activity) {
        final String[] twitterApps = { "com.twitter.android",
                // official
                "com.twidroid",
                // twidroyd
                "com.handmark.tweetcaster",
                // Tweecaster
                "com.thedeck.android" }; // TweetDeck
        Intent tweetIntent = new Intent(Intent.ACTION_SEND);
        tweetIntent.setType("text/plain");
        final PackageManager packageManager = activity.getPackageManager();
        // MATCH_DEFAULT_ONLY returns only activities that accept CATEGORY_DEFAULT, which are the
        // ones startActivity can reach with this implicit intent.
        List<ResolveInfo> list = packageManager.queryIntentActivities(tweetIntent, PackageManager.MATCH_DEFAULT_ONLY);

        for (int i = 0; i < twitterApps.length; i++) {
            for (ResolveInfo resInfo : list) {
                String p = resInfo.activityInfo.packageName;
                if (p != null && p.startsWith(twitterApps[i])) {
                    // setPackage limits the intent to the matched app. The extras are added by the
                    // caller, after this method returns.
                    tweetIntent.setPackage(p);
                    return tweetIntent;
                }
            }
        }
        return null;
    }
}
