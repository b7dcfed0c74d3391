package com.ralvodor.fitnessflow.activity;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.ralvodor.lib.utils.GanUtil;

/**
 * Base of the app's screens: an activity that can host a YouTube player and reports a page view
 * each time it starts.
 */
public abstract class RalvodorYouTubeBaseActivity extends YouTubeBaseActivity {

	@Override
	protected void onStart() {
		super.onStart();
		if (shouldTrackPageviews()) {
			GanUtil.trackPageView(this);
		}
	}

	/** Screens that report their own page views return false. */
	protected boolean shouldTrackPageviews() {
		return true;
	}
}
