package com.ralvodor.fitnessflow.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.widget.WebDialog;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.utils.FFEnvUtil;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates features needed to hook into facebook sharing
 */
public class FacebookHandler {

	// properties of a facebook post uses with WebDialog.FeedDialogBuilder
	private static final String FB_PICTURE = "picture";
	private static final String FB_LINK ="link";
	private static final String FB_NAME = "name";
	private static final String FB_DESC = "description";
	
	/**Keywords used to save and load facebook session data to disk */
	private static final String SHARED_PREFS_KEY = "facebook-session";
	private static final String TOKEN_PREFS_KEY = "access_token";
	
	/** The default request code for facebook requests */
	private static final int FACEBOOK_ACTIVITY_REQ_CODE = 64206;

    private static final String TAG = FacebookHandler.class.getSimpleName();

    private FacebookHandler() {
		// avoid instantiation
	}
	
	/**
	 * Starts a share. An open active session shows the feed dialog at once. Otherwise a new
	 * session is made, a saved token is tried, and an interactive read login is the last resort.
	 * In that case the status callback shows the dialog once the session opens.
	 */
	public static void handleFacebookShareRequest(final Activity activity,
	        final Bundle fbShareBundle, final String ganLabel) {
		// make a new callback handler
		Log.verbose(TAG, "handleFacebookShareRequest()");
        
		Session.StatusCallback facebookCallback = 
				getFacebookCallbackHandler(activity, fbShareBundle, ganLabel);
		Session session = Session.getActiveSession();
		// A closed session cannot be reopened, so a new one replaces it as the active session.
		// handleOnActivityResult later reads whichever session is active.
		if (session == null || session.isClosed()) {
			Log.verbose(TAG, "%s FB session. Constructing new one.", (session == null ? "Null" : "Closed"));
			session = getNewFacebookSession(activity.getApplicationContext());
			Session.setActiveSession(session);
			session = attemptOpenSessionFromOldToken(activity, session, facebookCallback);
			// A session opened from the saved token skips the login request, and its status
			// callback shows the dialog.
			if (session.isOpened()) {
				return;
			}
		}
		if (!session.isOpened()){
			// Open session authenticating the app for reading
			Log.verbose(TAG, "Session not opened. Opening. Current state is %s", session.getState().name());
			session.openForRead(new Session.OpenRequest(activity)
				.setCallback(facebookCallback));
        } else {
			Log.verbose(TAG, "Session open. Showing dialog");
			// session opened -- show the dialog
            showFeedDialog(activity, session, fbShareBundle, ganLabel);
		}
	}
	
	/** attempts to open a session using a previously saved token */
	private static Session attemptOpenSessionFromOldToken(final Activity currentActivity, 
			final Session session, final Session.StatusCallback facebookCallback) {
		// The saved token is erased before it is used, so it is tried only once. If opening with
		// it fails, the next share request goes straight to the interactive login.
		SharedPreferences fbSessionPrefs = 
				currentActivity.getSharedPreferences(SHARED_PREFS_KEY, Context.MODE_PRIVATE);
		String lastSavedToken = fbSessionPrefs.getString(TOKEN_PREFS_KEY, null);
		if (lastSavedToken != null) {
		    Log.verbose(TAG, "Access token found");
			// clear previously stored access token
			SharedPreferences.Editor editor = fbSessionPrefs.edit();
			editor.putString(TOKEN_PREFS_KEY, null);
			editor.commit();

			// Only the token string is stored, so the other token fields are passed as null.
			AccessToken accessToken = 
					AccessToken.createFromExistingAccessToken(lastSavedToken, null, null, null, null);
			session.open(accessToken, facebookCallback);
		}
		
		// The same session comes back whether or not a token was found. The caller decides what to
		// do by checking isOpened.
		return session;
	}

	/** 
	 * Call this method from the onActivityResult(...) method of an Activity. The return value
	 * of {@link #getRequestCode()} must be passed as the request code.
	 */
	public static void handleOnActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		// With no active session, e.g. after the process was restarted during the login, the
		// result is dropped.
		Session session = Session.getActiveSession();
		if (session == null) {
			return;
		}
		Log.verbose(TAG, "onActivityResult(). Default requestCode is %d, State is %s", FACEBOOK_ACTIVITY_REQ_CODE,
				session.getState().name());
		session.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	/**
	 * Gets the requestCode needed to pass in to {@link #handleOnActivityResult(Activity, int, int, Intent)}
	 * if it is to receive the callback when Facebook shares are completed or cancelled.
	 */
	public static int getRequestCode() {
		return FACEBOOK_ACTIVITY_REQ_CODE;
	}
	
	/**
	 * Shows the feed dialog for an open session. Only errors are reported to analytics, as
	 * "facebook_errors" with the exception class name as the action. A completion without an error
	 * is not tracked.
	 */
	private static void showFeedDialog(final Activity activity, final Session activeSession, 
	        final Bundle fbShareBundle, final String ganLabel) {
        // Callback handler for actual feed dialog
        WebDialog.OnCompleteListener dialogCallback = new WebDialog.OnCompleteListener() {
            @Override
            public void onComplete(Bundle values, FacebookException error) {
                Log.verbose(TAG, "onComplete() - values: %s, error: %s",
                        (values == null ? "null" : values.toString()), (error == null ? "null" : error.getMessage()));
                if (error != null) {
                    Log.debug(TAG, "facebook exception - %s, %s", error.getClass().getSimpleName(), error.getMessage());
                    GanUtil.trackEventCategory("facebook_errors",
                            error.getClass().getSimpleName(), ganLabel);
                }
            }
        };
        new WebDialog.FeedDialogBuilder(activity,
                activeSession,
                fbShareBundle)
        .setOnCompleteListener(dialogCallback)
        .setTheme(R.style.MainTheme_Fullscreen_FacebookDialog).build().show();
    }
	
	/**
	 * Built on the application context so the session holds no reference to the calling activity.
	 */
	private static Session getNewFacebookSession(final Context context) {
	    Session.Builder builder = new Session.Builder(context.getApplicationContext());
        builder.setApplicationId(FFEnvUtil.getInstance().getFFFacebookAppID());
        return builder.build();
	}
	
	/** 
	 * Gets a FacebookCallback object that can be used to determine if a session is open yet 
	 * @param activity the activity that spawned this request (needed to launch a dialog)
	 * @param fbShareBundle bundle containing the necessary post parameters for the share dialog
	 */
	private static Session.StatusCallback getFacebookCallbackHandler(
	        final Activity activity, final Bundle fbShareBundle, final String ganLabel) {
		// Invoked on every session state change. The dialog is shown only for an opened session
		// without an exception. Other states are ignored.
		return new Session.StatusCallback() {
			
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				Log.verbose(TAG, "Status callback! Session state is %s. Exception %s",
				        state.name(), (exception == null ? "null" : exception.getMessage()));

                if (exception != null) {
					Log.debug(TAG, "facebook exception - %s, %s", exception.getClass().getSimpleName(), exception.getMessage());
					GanUtil.trackEventCategory("facebook_errors",
					                           exception.getClass().getSimpleName(), ganLabel);

				} else if (session.isOpened()) {
					// actually do share
					showFeedDialog(activity, session, fbShareBundle, ganLabel);
				}

				
			}
		};
	}

	/** construct a facebook feed dialog bundle to use to share to facebook.
	 * @param pictureUrl the URL to a picture to share in the post
	 * @param linkUrl the URL that the post links to
	 * @param postName the headline for your facebook post. For example - the workout title
	 * @param postDesc the description text for your facebook post. For example, the workout description.
	 * @return A properly constructed facebook feed dialog bundle
	 */
	public static Bundle getFacebookBundle(String pictureUrl, String linkUrl, String postName, String postDesc) {
		 // These keys are the feed dialog parameters read by WebDialog.FeedDialogBuilder.
		 Bundle params = new Bundle();
		 params.putString(FB_PICTURE, pictureUrl);
		 params.putString(FB_LINK, linkUrl);
		 params.putString(FB_NAME, postName);
		 params.putString(FB_DESC, postDesc);
		 
		 // A JSON failure is only tracked. The bundle is still returned without "actions", so the
		 // share can go ahead.
		 try {
             // add a 'Get This App' action linking to the app download page
             final JSONObject actions = new JSONObject();
             actions.put("name", "Get This App");
             // "fb_3" is the analytics reference attached to the download link of the action.
             actions.put("link", RalvodorApplication.getMainApp().getApplicationDownloadUrl("fb_3"));
             params.putString("actions", actions.toString());
         } catch (JSONException e) {
		      Log.verbose(TAG, "JSON exception for workout actions");
		      GanUtil.trackEventCategory("errors", "facebook_post_params_json_error");
		 }

		 return params;
	}
}
