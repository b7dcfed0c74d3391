/*
 * Stand-in for the Google Analytics for Android v1 GoogleAnalyticsTracker
 * (com.google.android.apps.analytics), which no package registry serves. Only the
 * members the app calls. It records and sends nothing: every call is a no-op.
 */
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private GoogleAnalyticsTracker() {
	}

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
	}

	/** Nothing is queued, so nothing is sent: always false. */
	public boolean dispatch() {
		return false;
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void trackPageView(String pageUrl) {
	}
}
