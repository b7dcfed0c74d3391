package com.ralvodor.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvodor.lib.R;
import com.ralvodor.lib.RalvodorApplication;

/**
 * Basic utilities for dealing with android UI methods and lower-level UI elements
 *
 */
public class UIUtil {

    /**
     * Returns the default display's height in pixels.
     */
    public static int getDisplayHeight(Context context) {
        WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return winMan.getDefaultDisplay().getHeight();
    }

    /**
     * Returns the default display's width in pixels.
     */
    public static int getDisplayWidth(Context context) {
        WindowManager winMan = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return winMan.getDefaultDisplay().getWidth();
    }

    /**
     * Show a toast message with the given message id and a long toast duration
     * message timeout
     *
     * @param context android context
     * @param messageResourceId id of string message to be shown in toast
     */
    public static void showToast(Context context, int messageResourceId) {
        // The message resource is resolved with this context before showing.
        showToast(context, context.getString(messageResourceId));
    }

    /**
     * Show a toast message with the given message and a long toast duration
     * message timeout
     *
     * @param context android context
     * @param message string message to be shown in toast
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Disable the soft keyboard from automatically showing when the given
     * activity seeks to show.
     *
     * @param activity activity which may auto show the soft keyboard
     */
    public static void disableSoftKeyboardAutoShow(Activity activity ) {
        // Keeps the keyboard hidden when the window gets focus, until the user or code opens it.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Request focus to show the soft keyboard
     *
     * @param activity activity to show the keyboard from
     */
    public static void showSoftKeyboard(Activity activity) {
        // Asks the window to show the keyboard whenever it gains focus.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Get a url to an android resource with the specified id
     * @param resourceId id to get url for
     * @return url of resource
     */
    public static String getAndroidResourceUrl(int resourceId) {
        final String pkg = RalvodorApplication.getContext().getPackageName();
        return "android.resource://" + pkg + "/" + resourceId;
    }

    /**
     * Underline text drawn on Android button
     * @param button button to add underline to
     */
    public static void underlineButtonText(Button button) {
        // Converting to a plain String drops any spans already on the text. The underline then
        // covers the whole string.
        String text = button.getText().toString();
        SpannableString content = new SpannableString(text);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        button.setText(content);
    }

    /**
     * Add left padding, given in dp, between a check box and its text
     */
    public static void addCheckBoxTextPadding(Activity activity, CheckBox checkBox, final float dpPadding) {
        // Converts dp to pixels, rounding to nearest. For example, 5 dp at density 1.5 gives 7.5 +
        // 0.5 = 8 px. The amount is added to the existing left padding, so each call adds more.
        final float scale = activity.getResources().getDisplayMetrics().density;
        checkBox.setPadding(
                checkBox.getPaddingLeft() + (int)(dpPadding * scale + 0.5f),
                checkBox.getPaddingTop(),
                checkBox.getPaddingRight(),
                checkBox.getPaddingBottom());
    }


    /**
     * Create a section header for a "dark grouped list" view
     *
     * @param layoutInflater used to inflate the view
     * @param headerResourceId string resource of header text to display
     * @return view inflated with the given header text
     */
    public static View createDarkGroupedListHeader(LayoutInflater layoutInflater, int headerResourceId) {
        // Inflating with a null root ignores the layout params of the XML root. The cast requires
        // that root to be a TextView.
        TextView v = (TextView)layoutInflater.inflate(R.layout.dark_grouped_list_header, null);
        v.setText(headerResourceId);
        return v;
    }
}
