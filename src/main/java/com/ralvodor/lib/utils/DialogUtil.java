package com.ralvodor.lib.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Builds the app's simple dialogs and reads error messages from server responses.
 */
public class DialogUtil {

    private DialogUtil() {
        // not allowed to instantiate
    }

    /**
     * Create (but do not show) a cancelable alert with a title, a message and an OK button.
     *
     * @param okListener called when OK is pressed; may be null (OK then only dismisses)
     */
    public static AlertDialog createAlertDialog(Context context, int titleRes, int msgRes,
            DialogInterface.OnClickListener okListener) {
        return createAlertDialog(context, titleRes, msgRes, okListener, true);
    }

    /**
     * Create (but do not show) an alert with a title, a message and an OK button.
     *
     * @param okListener called when OK is pressed; may be null (OK then only dismisses)
     * @param cancelable false makes BACK do nothing, so OK is the only way out
     */
    public static AlertDialog createAlertDialog(Context context, int titleRes, int msgRes,
            DialogInterface.OnClickListener okListener, boolean cancelable) {
        return new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(msgRes)
                .setPositiveButton(android.R.string.ok, okListener)
                .setCancelable(cancelable)
                .create();
    }

    /**
     * Create and show a cancelable alert with a title, a message and an OK button.
     *
     * @param okListener called when OK is pressed; may be null
     */
    public static void showAlertDialog(Activity activity, int titleRes, int msgRes,
            DialogInterface.OnClickListener okListener) {
        createAlertDialog(activity, titleRes, msgRes, okListener).show();
    }

    /**
     * Create (but do not show) an indeterminate progress dialog with a message, which BACK
     * cannot dismiss; the caller dismisses it when the work is done.
     */
    public static Dialog createNonCancelableLoadingDialog(Context context, int msgRes) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(msgRes));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Read the user-facing message from the JSON body of a 422 (validation error) response.
     * The body is an object with either "errors" (an array of messages, joined one per line, or
     * a single message) or "error" (a message).
     *
     * @param body the response body; may be null
     * @return the message, or null when the body is null or empty or holds no message
     * @throws JSONException when the body is not a JSON object
     */
    public static String extractErrorFromJson(String body) throws JSONException {
        if (StringUtil.isNullOrEmpty(body)) {
            return null;
        }
        JSONObject json = new JSONObject(body);
        JSONArray errors = json.optJSONArray("errors");
        if (errors != null) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < errors.length(); i++) {
                String msg = errors.optString(i, null);
                if (!StringUtil.isNullOrEmpty(msg)) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(msg);
                }
            }
            return (sb.length() > 0) ? sb.toString() : null;
        }
        String msg = json.optString("errors", null);
        if (StringUtil.isNullOrEmpty(msg)) {
            msg = json.optString("error", null);
        }
        return StringUtil.isNullOrEmpty(msg) ? null : msg;
    }
}
