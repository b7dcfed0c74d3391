/*
 * Shows an error dialog when the YouTube player fails to start. Errors the user can recover from
 * get the YouTube library's own dialog. For the rest, the error kind picks a message and maybe a
 * Google Play URL: the YouTube app's page for service problems, or this app's own listing for
 * client, key or signature problems. With a URL, a prompt that can't be dismissed is shown, and
 * its buttons log an analytics event and finish the activity. Without a URL, a plain alert that
 * uses the caller's click listener is shown.
 */
package com.ralvodor.fitnessflow.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.utils.DialogUtil;
import com.ralvodor.lib.utils.GanUtil;

/** static utility methods for creating UI dialogs for fitness flow */
public class FitnessFlowDialogUtil {
	private FitnessFlowDialogUtil() {}
	
	/** request code used in UI dialogs related to youtube */
	public static final int INITIALIZATION_ERROR_REQUEST_CODE = R.string.you_tube_error;
	
	public static void showYouTubeErrorDialog(final Activity activity, 
			                           YouTubeInitializationResult error,
			                           int requestCode,
			                           DialogInterface.OnCancelListener onCancelListener,
			                           DialogInterface.OnClickListener onClickListener) {
		
		int titleId = R.string.you_tube_error;
		int msgId = R.string.you_tube_generic_error_msg;
		// Declared final but not initialised, so every switch branch, default included, must
		// assign it exactly once.
		final String marketplaceUrl;

		// Only this branch uses onCancelListener, and only the plain-alert path below uses
		// onClickListener.
		if (error.isUserRecoverableError()) {
            error.getErrorDialog(activity, requestCode, onCancelListener).show();
        } else {
			switch(error) {
				// try youtube marketplace
				case SERVICE_MISSING:
				case SERVICE_VERSION_UPDATE_REQUIRED:			
				case SERVICE_INVALID:
					msgId = R.string.you_tube_service_error_msg;
					marketplaceUrl = activity.getString(R.string.url_youtube_app_in_google_marketplace);
					break;
				case SERVICE_DISABLED:
					msgId = R.string.you_tube_disabled_error_msg;
					marketplaceUrl = null; // cannot fix user's device
					break;
		
				// try fitness flow marketplace
				case CLIENT_LIBRARY_UPDATE_REQUIRED:
				case DEVELOPER_KEY_INVALID:
				case INVALID_APPLICATION_SIGNATURE:
					msgId = R.string.you_tube_client_error_msg;
					marketplaceUrl = RalvodorApplication.getMainApp().getMarketplaceUrl();
					break;
				case NETWORK_ERROR:
					msgId = R.string.you_tube_network_error_msg;
					marketplaceUrl = null;
					break;
				default:
					msgId = R.string.you_tube_generic_error_msg;
					marketplaceUrl = null; // cannot fix
					break;
			}
			
			// A null URL means no install or update can fix the error, so only a plain alert is
			// shown.
			if (marketplaceUrl == null) {
				DialogUtil.createAlertDialog(activity, 
                        titleId, 
                        msgId, 
                        onClickListener).show();
			} else {
				showMarketplacePromptDialog(activity, 
						                    titleId, 
						                    msgId, 
						                    marketplaceUrl);
			}
		}
	}	
	
	/** show a dialog asking the user to install an app via google play / google marketplace */
    private static void showMarketplacePromptDialog(final Activity activity, 
    												int titleId, 
    												int msgId,
    												final String marketplaceUrl) {
    	// Kept in a final local so the anonymous listeners below can capture it.
    	final String category = FFGanUtil.FF_MARKETPLACE_PROMPT_CATEGORY; 
    	   AlertDialog.Builder builder = new AlertDialog.Builder(activity)
           .setTitle(titleId)
           .setMessage(msgId)
           .setCancelable(false) // force user to respond to this
           .setIcon(android.R.drawable.ic_dialog_alert)
           .setNegativeButton(
               R.string.ok,
               new DialogInterface.OnClickListener() {

                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // Logs that the prompt was dismissed, tagged with the URL. The activity
                       // then finishes, because the dialog can't be cancelled and the failed
                       // player can't continue.
                       GanUtil.trackEventCategory(category, marketplaceUrl, "ignored");
                	   activity.finish();
                   }
               });

           builder
           .setPositiveButton(
               R.string.go_to_google_play,
               new DialogInterface.OnClickListener() {
            	   
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       final Intent i = new Intent(Intent.ACTION_VIEW, 
                    		                  Uri.parse(marketplaceUrl));
                       // startActivity throws ActivityNotFoundException when nothing on the device
                       // can open the URL. The user then gets a toast and a separate failure event
                       // is logged instead of "clicked". The finally block ends the activity in
                       // both cases.
                       try {
                    	    activity.startActivity(i);
                    	    GanUtil.trackEventCategory(category, marketplaceUrl, "clicked");
                       } catch (ActivityNotFoundException e) {
                    	   Toast.makeText(activity, R.string.could_not_launch_play, 
                    			          Toast.LENGTH_LONG).show();
                    	   GanUtil.trackEventCategory(category, marketplaceUrl, "play_launch_failure");
                       } finally {
                    	   activity.finish();
                       }
              
                   }
               });

           builder.show();
       }
}
