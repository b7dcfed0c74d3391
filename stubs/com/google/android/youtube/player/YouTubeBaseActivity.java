/*
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity
 * (com.google.android.youtube.player), which no package registry serves.
 * The real class is an Activity that hosts YouTubePlayerView; this one is a
 * plain android.app.Activity and adds nothing to it.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
