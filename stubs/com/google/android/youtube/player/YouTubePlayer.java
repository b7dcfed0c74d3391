/*
 * Stand-in for the YouTube Android Player API's YouTubePlayer
 * (com.google.android.youtube.player), which no package registry serves.
 * Only the members the app calls or implements are here. The player behind it
 * is YouTubePlayerView's stand-in player: it plays nothing and draws nothing, it
 * only reports to the listeners, on the main looper, the events a real player
 * reports (loading, loaded, video started, playing, paused).
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

	/** Something that hands out a player; YouTubePlayerView is one. */
	interface Provider {
		void initialize(String developerKey, OnInitializedListener listener);
	}

	interface OnInitializedListener {
		void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

		void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
	}

	interface PlaybackEventListener {
		void onPlaying();

		void onPaused();

		/** Never reported by the stand-in. */
		void onStopped();

		/** Never reported by the stand-in. */
		void onBuffering(boolean isBuffering);

		/** Never reported by the stand-in. */
		void onSeekTo(int newPositionMillis);
	}

	interface PlayerStateChangeListener {
		void onLoading();

		void onLoaded(String videoId);

		/** Never reported by the stand-in. */
		void onAdStarted();

		void onVideoStarted();

		/** Never reported by the stand-in: its videos do not end. */
		void onVideoEnded();

		/** Never reported by the stand-in. */
		void onError(ErrorReason reason);
	}

	/** Why a video failed; the stand-in never fails. */
	enum ErrorReason {
		NETWORK_ERROR
	}

	/** The stand-in has no controls, so the style changes nothing. */
	enum PlayerStyle {
		CHROMELESS
	}

	/** Starts loading the video and plays it once loaded. */
	void loadVideo(String videoId);

	void play();

	void pause();

	/** Stops the player; any later call throws IllegalStateException. */
	void release();

	void setManageAudioFocus(boolean manageAudioFocus);

	void setFullscreenControlFlags(int controlFlags);

	void setPlayerStyle(PlayerStyle style);

	void setPlaybackEventListener(PlaybackEventListener listener);

	void setPlayerStateChangeListener(PlayerStateChangeListener listener);
}
