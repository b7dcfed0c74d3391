package com.ralvodor.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.ralvodor.lib.Constants;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.Speaker;
import com.ralvodor.lib.models.WorkoutObject;
import com.ralvodor.lib.tasks.ComputeDirectorySizeTask;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static wrapper around the analytics tracker. init() must run first. In debug builds, events are
 * logged locally and nothing is sent.
 */
public class GanUtil {
	private static final String TAG = GanUtil.class.getSimpleName();

	public static final String COMMUNITY_TAP_ACTION = "comm_tap";

	public static final String INLINE_VIDEO_GAN_CATEGORY = "inline_video_2";
	public static final String INLINE_VIDEO_LOADER_GAN_CATEGORY = "inline_video_loader";
	public static final String SOUND_LOADER_GAN_CATEGORY = "sound_loader";
	public static final String APPLICATION_LAUNCH_CATEGORY = "app_launch";
	public static final String CALENDAR_CATEGORY = "calendar";
    public static final String COMMENT_POST_CATEGORY = "comment_post";
    public static final String COMMENT_RECENT_UPDATE_CATEGORY = "comment_recent_update";
	public static final String WORKOUT_CATEGORY = "workout_2";
	public static final String CALORIES_CATEGORY = "calories";
    public static final String DASHBOARD_CATEGORY = "dashboard";
	public static final String FULL_SCREEN_AD_CATEGORY = "full_screen_ad";
	public static final String HOME_WIDGET_CATEGORY = "home_widget";
    public static final String LIKE_RECENT_UPDATE_CATEGORY = "like_recent_update";
    public static final String KIIP_CATEGORY = "kiip";
    public static final String SCREEN_SIZE_CATEGORY = "screen_size_category";
    public static final String SCREEN_DENSITY_CATEGORY = "screen_density";
    public static final String ANDROID_VERSION_CATEGORY = "android_version";
    public static final String RTE_CATEGORY = "rte";
	public static final String TTS_CATEGORY = "tts";
    public static final String UPDATE_PROFILE_PIC_CATEGORY = "update_profile_pic";
    public static final String WORKOUT_CONTEXT_MENU_CATEGORY = "workout_context_menu";
	public static final String LOAD_CURRENT_PROGRAM_ERROR_CATEGORY = "load_current_program_error";
    public static final String UPDATE_CURRENT_PROGRAM_ERROR_CATEGORY = "update_current_program_error";
    public static final String LOAD_CURRENT_PROGRAM_DASH_ERROR_CATEGORY = "load_current_program_dash_error";
    public static final String DEVICE_TYPES_CATEGORY = "device_types";
    public static final String C2DM_UNREGISTER_CATEGORY = "c2dm_unregister";
    public static final String SSL_ERROR_CATEGORY = "ssl_error";
    public static final String BACKGROUND_PREFETCH_CATEGORY = "bg_prefetch_workout";
    public static final String BACKGROUND_PREFETCH_COMPLETE_CATEGORY = "bg_prefetch_workout_complete";
    public static final String BACKGROUND_PREFETCH_ERROR_CATEGORY = "bg_prefetch_workout_error";
    public static final String FACEBOOK_SHARE_WORKOUT_CATEGORY = "facebook_share_workout";
    public static final String TWITTER_SHARE_WORKOUT_CATEGORY = "twitter_share_workout";
    public static final String UNLIKE_WORKOUT_CATEGORY = "unlike_workout";
    public static final String LIKE_WORKOUT_CATEGORY = "like_workout";
    public static final String LOAD_SUGGESTED_CATEGORY = "load_suggested";
    public static final String APPLICATION_LAUNCH_SOURCE_CATEGORY = "app_launch_source";
    public static final String SPEAKER_DEMO_CATEGORY = "play_speaker_demo";
    public static final String PROGRAM_SHARED_VIA_EMAIL_GAN_CATEGORY = "program_share_via_email";
    public static final String ALL_CONTENT_PLAYLIST_DL_CATEGORY = "playlist_dl_all_content";
    public static final String PROGRESSIVE_PLAYLIST_DL_CATEGORY = "playlist_dl_progressive";
    public static final String UNLIKE_PROGRAM_TEMPLATE_CATEGORY = "unlike_program";
    public static final String LIKE_PROGRAM_TEMPLATE_CATEGORY = "like_program";
    public static final String PROGRAM_REQUEST_START_CATEGORY = "program_request_start";
    public static final String PROGRAM_RESCHEDULE_CATEGORY = "program_reschedule";
    public static final String PURCHASE_PENDING_DIALOG_CANCEL_CATEGORY = "purchase_pending_dialog";
    public static final String VIEWED_WORKOUT_SHARED_VIA_EMAIL_GAN_CATEGORY = "view_workout_share_email";
    public static final String VIEWED_WORKOUT_SHARED_VIA_SMS_GAN_CATEGORY = "view_workout_share_sms";
    public static final String LOGOUT_CATEGORY = "logout";
    public static final String VIEWED_APP_SHARED_VIA_EMAIL_GAN_CATEGORY = "view_app_share_email";
    public static final String VIEWED_APP_SHARED_VIA_SMS_GAN_CATEGORY = "view_app_share_sms";
    public static final String DELETE_TOPIC_GAN_CATEGORY = "delete_topic";
    public static final String UPDATE_TOPIC_GAN_CATEGORY = "update_topic";
    public static final String LIKE_POST_CATEGORY = "like_post";
    public static final String DELETE_POST_GAN_CATEGORY = "delete_post";
    public static final String FLAG_POST_GAN_CATEGORY = "flag_post";
    public static final String FORUMS_GAN_CATEGORY = "forums";
    public static final String GO_PRO_ACTIVITY_GAN_CATEGORY = "go_pro_activity";
    public static final String UPDATE_GO_PRO_INFO_CATEGORY = "update_go_pro_info";
    public static final String GO_PRO_PROMPT_CATEGORY = "go_pro_prompt";
    public static final String WORKOUT_COMPLETE_GAN_CATEGORY = "workout_completed";
    public static final String WORKOUT_CANCELED_GAN_CATEGORY = "workout_canceled";
    public static final String WORKOUT_CANCELED_SPEAKER_GAN_CATEGORY = "workout_canceled_sp";
    public static final String WORKOUT_USER_TIME_GAN_CATEGORY = "workout_user_time";
    public static final String FRIEND_FIND_CATEGORY = "friend_find";
    public static final String PROGRAM_PAST_WORKOUT_DIALOG_GAN_CATEGORY = "program_past_workout_dialog";
    public static final String PROGRAM_FUTURE_WORKOUT_DIALOG_GAN_CATEGORY = "program_future_workout_dialog";
    public static final String WORKOUT_CONTENT_CATEGORY = "workout_content";
    public static final String WORKOUT_STARTED_FROM_GAN_CATEGORY = "workout_started_from";
    public static final String ERRORS_GAN_CATEGORY = "errors";
    public static final String SD_CARD_STATS_CATEGORY = "sd_card_stats_category";
    public static final String FACEBOOK_ERRORS_CATEGORY = "facebook_errors";
    public static final String RATE_APP_PROMPT_CATEGORY = "rate_app_prompt";

    /** the GAN category for prefetching - bit 1 set if images loaded, bit 2 set if videos loaded **/
	private static final String PREFETCH_GAN_CATEGORY = "prefetch_%d";
	private static final String BACKGROUND_PREFETCH_GAN_CATEGORY = "bg_prefetch_%d";

	private static final long MIN_ELAPSED_SECONDS_FOR_REPORTING_CANCEL_EVENT = 10L;

	/**
	 * Every 20th tracked event or page view triggers a dispatch of the queued data.
	 */
	private static final int GAN_DISPATCH_AT_COUNT = 20; // dispatch GAN when we get to this many in the queue
	
	// used to debounce repeated gan updates for the same URL
	private static String sLastReportedGANUrl = null;

	private static GoogleAnalyticsTracker sTracker = null;

	private static volatile int sGANTrackCount = 0;
	
	/**
	 * Any failure starting the session is logged and swallowed. Later calls then fail inside their
	 * own try blocks.
	 */
	public static void init(Context context, String analyticsKey) {
		sTracker = GoogleAnalyticsTracker.getInstance();
		try {
			sTracker.startNewSession(analyticsKey, context);
		} catch(Exception e) {
			Log.error(TAG, "Error starting GAN session");
		}
	}
	
	/**
	 * Force dispatch any pending GAN information
	 */
	public static void dispatchGAN() {
		Log.verbose(TAG, "GAN: Dispatching update");
		if (!RalvodorApplication.getMainApp().debug()) {
			try {
				sTracker.dispatch();
			} catch(Exception e) {
				Log.error(TAG, "Error dispatching GAN");
			}
		}		
	}
	
	// only dispatch GAN upon a tracking request once a certain number of track events have accumulated
	// this call essentially governs the frequency with which GAN dispatch occurs
	private static void dispatchGANAfterTrackIfNecessary() {
		sGANTrackCount++;
		// The counter only advances outside debug builds, because callers skip this in debug.
		if(sGANTrackCount >= GAN_DISPATCH_AT_COUNT) {
			sGANTrackCount = 0;
			dispatchGAN();
		}
	}
	
	/** send off a GAN event within the default action */
	public static void trackEventCategory(String category, String action) {
		Log.verbose(TAG, String.format("GAN: track event: %s, %s", category, action));
		if (!RalvodorApplication.getMainApp().debug()) {
			try {
				// An empty label and a value of -1 are sent with the event.
				sTracker.trackEvent(category, action, "", -1);
				dispatchGANAfterTrackIfNecessary();
			} catch (Exception e) {
				Log.error(TAG, "Error tracking GAN event");
			}
		}
	}
	
	/** send off a GAN event with the given label */
	public static void trackEventCategory(String category, String action, String label) {
        Log.verbose(TAG, String.format("GAN: track event: %s, %s, %s", category, action, label));			
        if (!RalvodorApplication.getMainApp().debug()) {
            try {
            	sTracker.trackEvent(category, action, label, -1);
        		dispatchGANAfterTrackIfNecessary();
            } catch(Exception e) {
            	Log.error(TAG, "Error tracking GAN event");
            }
		}
	}
	
	/**
	 * track a page view of a web page shown in the app
	 */
	public static void trackWebViewPageView(final String pageUrl) {
		if (!StringUtil.isNullOrEmpty(pageUrl)) {
			String modifiedPageUrl = "/mobile_web/" + UrlUtil.stripScheme(pageUrl);
			trackPageView(modifiedPageUrl);
		}
	}	
	
	public static void trackPageView(Activity activity) {
		// Activity.toString() usually has the form "ClassName@hash". The overload below strips
		// everything from '@'.
		trackPageView(activity, activity.toString());
	}

	/**
	 * Set the current page so that GAN can report on it
	 * @param fragment the fragment to track as the current page view
	 */
	public static void trackPageView(Fragment fragment) {
		// getCanonicalName() can be null, e.g. for anonymous classes. The empty check in the
		// overload then drops the view.
		trackPageView(fragment.getActivity(), fragment.getClass().getCanonicalName());
	}
	
	/**
	 * Set the current page so that GAN can report on it
	 * @param context current application context
	 * @param className name of the class for the active page
	 */
	public static void trackPageView(Context context, final String className) {		
		if(!StringUtil.isNullOrEmpty(className)) {
			// strip the object hash from activity toString() and add a leading slash
			String modifiedClassName = (className.contains("@")) ? className.substring(0, className.indexOf("@")) : className;
            String modifiedPageUrl = "/" + modifiedClassName;
            trackPageView(modifiedPageUrl);
		}
	}
	
	public static void trackPageView(String pageUrl) {
		if(!StringUtil.isNullOrEmpty(pageUrl)) {
			// mark page views from users who are not logged in
	        if (!RalvodorApplication.getMainApp().userIsLoggedIn()) {
				// Appended before the prefix is stripped and before the duplicate check. A
				// logged-in and a logged-out view of one page therefore count as different pages.
				pageUrl  += "/no_session";
			}

            // remove the com.ralvodor.workouts. prefix - it's the same for all pages so not useful
            // to see it in GAN reports
            String root = "/com.ralvodor.workouts.";
            if(pageUrl.startsWith(root)) {
                pageUrl = pageUrl.substring(root.length());
            }

			// make sure we don't track the same page again in duplicate
            if (sLastReportedGANUrl != null && sLastReportedGANUrl.equals(pageUrl)) {
            	Log.verbose(TAG, String.format("Skipping pageView reporting: %s", pageUrl));
            } else {
            	// Recorded even in debug builds, so debug runs still skip repeats.
            	sLastReportedGANUrl = pageUrl;
            	Log.verbose(TAG, String.format("GAN: Page: %s", pageUrl));
            	if (!RalvodorApplication.getMainApp().debug()) {
            		try {
            			sTracker.trackPageView(pageUrl);
            			dispatchGANAfterTrackIfNecessary();
            		} catch(Exception e) {
            			Log.error(TAG, "Error tracking GAN pageview");
            		}
            	}
            }
		}
	}
    
    /**
     * Get the category to log after prefetching data
     * @param imagesLoaded true if all images loaded successfully. False if some images failed to download
     * @param videosLoaded true if videos loaded successfully. False if any videos failed to download / log in.
     * @return appropriate GAN category
     */
    public static String getPrefetchGanCategory(boolean imagesLoaded, boolean videosLoaded) {
    	return getPrefetchGanCategory(imagesLoaded, videosLoaded, false);
    }
    
    /**
     * Bit 1 is set for images and bit 2 for videos. For example, images loaded without videos
     * gives "prefetch_1", or "bg_prefetch_1" when backgrounded. Both loaded gives 3.
     */
    public static String getPrefetchGanCategory(boolean imagesLoaded, boolean videosLoaded, boolean backgrounded) {
    	int cat = 0;
    	if (imagesLoaded) cat |= 0x01;
    	if (videosLoaded) cat |= 0x02;
    	String backgroundCategory = String.format(Locale.US, BACKGROUND_PREFETCH_GAN_CATEGORY, cat);
        return (backgrounded) ? backgroundCategory : String.format(Locale.US, PREFETCH_GAN_CATEGORY, cat);
    }

    ////// Workout timing.  Static variables.
    private static final AtomicLong sWorkoutStartTime = new AtomicLong();

    private static final AtomicReference<Speaker> sSpeaker = new AtomicReference<Speaker>();

    /**
     * Log that a workout has started
     * @param sp the Speaker
     */
    public static void logWorkoutStarted(Speaker sp) {
        // System.nanoTime() is used so wall-clock changes cannot skew elapsed time. The stored
        // values are read by the complete and cancel loggers.
        sWorkoutStartTime.set(System.nanoTime());
        sSpeaker.set(sp);
    }

    /**
     * Log that a workout completed successfully.
     * @param estSeconds how long the workout was supposed to be, in seconds
     */
    public static void logWorkoutComplete(int estSeconds) {
        // Requires an earlier logWorkoutStarted() with a non-null speaker, or the speaker lookup
        // below throws. Integer division truncates: 1185.9 s becomes 1185.
        long actualSeconds = (System.nanoTime() - sWorkoutStartTime.get()) / Constants.NANOSECONDS_PER_SECOND;
        String action = String.valueOf(estSeconds);
        String label = String.valueOf(actualSeconds);
        // The estimate goes in as the action and elapsed seconds as the label. For example, action
        // "1200" with label "1185".
        trackEventCategory(WORKOUT_USER_TIME_GAN_CATEGORY, action, label);

        trackEventCategory(WORKOUT_COMPLETE_GAN_CATEGORY, sSpeaker.get().mHandle);
    }

    /**
     * Log that a workout was canceled by the user
     * @param workout the workout being canceled
     */
    public static void logWorkoutCanceled(WorkoutObject workout) {
        long actualSeconds = (System.nanoTime() - sWorkoutStartTime.get()) / Constants.NANOSECONDS_PER_SECOND;
        // Cancels before 10 whole seconds have elapsed are not reported at all, so the speaker
        // event is skipped too.
        if (actualSeconds < MIN_ELAPSED_SECONDS_FOR_REPORTING_CANCEL_EVENT) {
            Log.verbose(TAG, "Workout canceled too soon - not reporting cancellation event");
        } else {
            int difficultyId;
            long est;
            if (workout == null) {
                difficultyId = 0;
                est = 0L;
            } else {
                difficultyId = workout.getDifficultyId();
                est = workout.mTotalTimeInSeconds;
            }
            // For example, an estimate of 900 s at difficulty 2 gives "900_2". A null workout
            // gives "0_0".
            String action = String.valueOf(est) + "_" + String.valueOf(difficultyId);
            String label = String.valueOf(actualSeconds);
            trackEventCategory(WORKOUT_CANCELED_GAN_CATEGORY, action, label);

            // include speaker data in cancel events
            trackEventCategory(WORKOUT_CANCELED_SPEAKER_GAN_CATEGORY, sSpeaker.get().mHandle);
        }
    }

    /**
     * Log SD card stats to GAN
     */
    public static void logSdCardStats(String downloadDir) {
        // run a task which computes current file cache size and log results on completion
        ComputeDirectorySizeTask gatherStatsTask = new ComputeDirectorySizeTask(new ComputeDirectorySizeTask.OnComputeDirectorySizeUpdate() {
            @Override
            public void onUpdate(Long currSizeInBytes, boolean complete) {
                // Intermediate size updates are ignored, and stats are sent once on the final one.
                if (complete) {
                    reportSdCardStats(currSizeInBytes);
                }
            }
        });
        gatherStatsTask.execute(downloadDir);
    }

    private static void reportSdCardStats(Long currSizeBytes) {
        // Storage is checked again here because the size task finishes later and the card may have
        // been removed since.
        if (currSizeBytes == null || FileUtil.externalStorageIsNotAvailable()) {
            return;
        }
        trackEventCategory(SD_CARD_STATS_CATEGORY, "curr_cache_size", getCacheSizeLabel(currSizeBytes));
        trackEventCategory(SD_CARD_STATS_CATEGORY, "sd_card_free_space", getSdCardFreeSpaceLabel());
        trackEventCategory(SD_CARD_STATS_CATEGORY, "sd_card_size", getSdCardSizeLabel());
    }

    /**
     * Thresholds are decimal and each upper bound is inclusive. Exactly 1,000,000,000 bytes gives
     * "500_MB_to_1_GB".
     */
    private static String getCacheSizeLabel(long currSizeBytes) {
        if (currSizeBytes > Constants.EIGHT_GIGABYTES_IN_BYTES) {
            return "greater_than_8_GB";
        } else if (currSizeBytes > Constants.TWO_GIGABYTES_IN_BYTES) {
            return "2_to_8_GB";
        } else if (currSizeBytes > Constants.ONE_GIGABYTE_IN_BYTES) {
            return "1_to_2_GB";
        } else if (currSizeBytes > Constants.FIVE_HUNDRED_MEGABYTES_IN_BYTES) {
            return "500_MB_to_1_GB";
        } else if (currSizeBytes > Constants.ONE_HUNDRED_MEGABYTES_IN_BYTES) {
            return "100_MB_to_500_MB";
        } else {
            return "less_than_100_MB";
        }
    }

    private static String getSdCardFreeSpaceLabel() {
        // Free space reuses the cache-size buckets so the two reports compare directly.
        return getCacheSizeLabel(FileUtil.getExternalStorageFreeSpaceInBytes());
    }

    private static String getSdCardSizeLabel() {
        long cardSizeBytes = FileUtil.getTotalExternalStorageSpaceInBytes();
        // Unavailable storage reports 0 bytes, which falls into "less_than_2_GB".
        if (cardSizeBytes > Constants.THIRTY_TWO_GIGABYTES_IN_BYTES) {
            return "greater_than_32_GB";
        } else if (cardSizeBytes > Constants.EIGHT_GIGABYTES_IN_BYTES) {
            return "8_to_32_GB";
        } else if (cardSizeBytes > Constants.TWO_GIGABYTES_IN_BYTES) {
            return "2_to_8_GB";
        } else {
            return "less_than_2_GB";
        }
    }
}
