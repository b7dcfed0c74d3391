package com.ralvodor.fitnessflow.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.utils.EnvUtil;
import com.ralvodor.lib.utils.StringUtil;

/**
 * Utility class for share screen and sharing
 */
public class FitnessFlowShareUtil {
	
	private FitnessFlowShareUtil() {
		// avoid instantiation
	}
	
	/**
	 * The pro build links the full icon and the free build links the free icon. Both are resolved
	 * to absolute URLs by EnvUtil.
	 */
	public static String getFacebookImageUrlForApp() {
		final int iconUrlResId = FitnessFlowApplication.isProApp() ? R.string.url_full_icon : R.string.url_free_icon;
		return EnvUtil.getInstance().getAbsoluteURL(iconUrlResId);
	}
	
	/**
	 * Get a URL that can be used to install the free or pro version of FitnessFlow.
	 * 
	 * @param ganRef the Google Analytics reference string to append to the URL
	 * @return the correct URL
	 */
	public static String getFacebookLink(String ganRef) {
		// The same download URL source is used for the "Get This App" action in
		// FacebookHandler.getFacebookBundle.
		return RalvodorApplication.getMainApp().getApplicationDownloadUrl(ganRef);
	}
	
	/** return the appropriate text for a facebook post exclamation depending on whether
	 * the user just finished a workout or are viewing old workout from history
	 * @param durationSecs the length of the workout in seconds
	 * @param forHistory true means share an old workout that was already tracked. false means
	 *        share a workout that was just finished
	 * @return text for post title
	 */
	public static String getFacebookPostTitleForWorkout(Context context, int durationSecs, boolean forHistory) {
		// The result depends only on forHistory: durationSecs of 30 and 600 give the same title.
		final String message;
		final int MINIMUM_POSTING_SECS = 60;
		if (durationSecs < MINIMUM_POSTING_SECS)   {
			message = forHistory ? 
					context.getString(R.string.fitness_flow_share_old_workout_on_facebook_post_title) :
						context.getString(R.string.fitness_flow_share_workout_on_facebook_post_title);
		}
		else   {
			message = forHistory ?
					context.getString(R.string.fitness_flow_share_old_workout_on_facebook_post_title) :
						context.getString(R.string.fitness_flow_share_workout_on_facebook_post_title);
		}
		return message;	
	}

	public static String getFacebookPostTitleForApp(Context context) {
		return context.getString(R.string.fitness_flow_share_app_via_facebook_post_title);
	}
	
	/**
	 * Get the message that should be posted to Facebook after user taps the Facebook share button
	 * @param durationString a string describing the length of the workout that should be posted
	 * @return text for post description
	 */
	public static String getFacebookPostDesc(Context context, String durationString) {
		// A null or empty duration selects the no-workout description. A non-empty duration is
		// formatted into the workout description.
		return StringUtil.isNullOrEmpty(durationString) ? 	
				context.getString(R.string.fitness_flow_facebook_post_description_no_workout, durationString) :
			    context.getString(R.string.fitness_flow_facebook_post_description, durationString);
	}
	

	
	/**
	 * Get a message that can be posted to twitter that is relevant to current application
	 * that states that the user completed a workout
	 * @param shortLinkCode the code to use at the end of the short download URL
	 * @return the message to tweet
	 */
	public static String getWorkoutTweet(Context context, final String shortLinkCode) {
		// The short download URL, built from shortLinkCode, is inserted into the tweet template.
		return context.getString(R.string.fitness_flow_twitter_msg, RalvodorApplication.getMainApp().getShortApplicationDownloadUrl(shortLinkCode));
	}

	/**
	 * Get a message that can be posted to twitter that is relevant to current application
	 * that states that the user thinks the app rocks.
	 * @param shortLinkCode the code to use at the end of the short download URL
	 * @return the message to tweet
	 */
	public static String getShareAppTweet(Context context, final String shortLinkCode) {
		return context.getString(R.string.fitness_flow_share_app_twitter_msg, RalvodorApplication.getMainApp().getShortApplicationDownloadUrl(shortLinkCode));
	}


    /**
     * Gets an onClick listener for a view that will trigger Facebook sharing
     * for the given activity
     * @param fbShareBundle bundle containing params for a facebook share
     * @param ganLabel the GAN label of the source of the facebook share request
     * @return listener to trigger facebook sharing
     */
    public static View.OnClickListener getFacebookShareListener(final Activity activity,
            final Bundle fbShareBundle, final String ganLabel) {
        // Every click starts a new share request with the same activity, bundle and label captured
        // here.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FacebookHandler.handleFacebookShareRequest(activity, fbShareBundle, ganLabel);
            }
        };
    }
}
