package com.ralvodor.lib.utils;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ActivityUtil {

	/**
	 * Makes the title text of an activity centered.
	 * @param activity activity to center title text of
	 */
	public static void centerTitleText(Activity activity) {
		// The title view may be missing from the window, in which case nothing is changed.
		TextView textView = (TextView) activity.getWindow().findViewById(android.R.id.title);
		if (textView != null) {
			ViewGroup.LayoutParams lp = textView.getLayoutParams();
			lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
			textView.setLayoutParams(lp);
			textView.setGravity(Gravity.CENTER);
		}		
	}
	
	/**
	 * Since not everyone who we support can do animated transitions, execute this method using reflection so we don't
	 * hit a "NoSuchMethodError"
	 */
	public static final void safeOverridePendingTransition(Activity activity, int transitionIn, int transitionOut) {
		try {
			// The method is looked up on the activity's runtime class. Any reflection failure is
			// swallowed, so the only effect is that no transition override happens.
			Method m = activity.getClass().getMethod("overridePendingTransition", new Class[] { int.class, int.class });
			if (m != null) {
				m.invoke(activity, transitionIn, transitionOut);
			}
		} catch (InvocationTargetException e) {
		} catch (IllegalAccessException e) {
		} catch (NoSuchMethodException e) {
		}
	}
}
