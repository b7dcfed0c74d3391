/*
 * Stand-in for the YouTube Android Player API's YouTubePlayerView
 * (com.google.android.youtube.player), which no package registry serves.
 * It is an empty FrameLayout that inflates from XML layouts. initialize() always
 * succeeds: it hands the listener, on the main looper as a real view answers
 * later, a stand-in player that plays and draws nothing. That player reports
 * loadVideo as loading, loaded, video started and playing, play() as playing and
 * pause() as paused, each posted to the main looper, so callers that start and
 * time work from these events run as they do with a real player. Its videos never
 * end, buffer or fail. After release() every call throws IllegalStateException,
 * as the real player does, and events not yet delivered are dropped.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private StandInPlayer mPlayer;

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
		// A view holds one player: initializing again replaces the one before.
		if (mPlayer != null && !mPlayer.isReleased()) {
			mPlayer.release();
		}
		final StandInPlayer player = new StandInPlayer(mHandler);
		mPlayer = player;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!player.isReleased()) {
					listener.onInitializationSuccess(YouTubePlayerView.this, player, false);
				}
			}
		});
	}

	/** The player handed out by initialize(); it plays and draws nothing, it only reports. */
	private static final class StandInPlayer implements YouTubePlayer {
		private final Handler mHandler;
		private PlaybackEventListener mPlaybackEventListener;
		private PlayerStateChangeListener mPlayerStateChangeListener;
		/** The loaded video, null before the first loadVideo. */
		private String mVideoId;
		private boolean mPlaying;
		/** Counts loadVideo calls, so that a newer load drops the events of an older one. */
		private int mLoadCount;
		private boolean mReleased;

		StandInPlayer(Handler handler) {
			mHandler = handler;
		}

		synchronized boolean isReleased() {
			return mReleased;
		}

		private void checkNotReleased() {
			if (mReleased) {
				throw new IllegalStateException("This YouTubePlayer has been released");
			}
		}

		private synchronized boolean isCurrentLoad(int load) {
			return !mReleased && load == mLoadCount;
		}

		private synchronized PlaybackEventListener playbackListener() {
			return mReleased ? null : mPlaybackEventListener;
		}

		private synchronized PlayerStateChangeListener stateListener() {
			return mReleased ? null : mPlayerStateChangeListener;
		}

		@Override
		public synchronized void loadVideo(final String videoId) {
			checkNotReleased();
			mVideoId = videoId;
			mPlaying = true;
			final int load = ++mLoadCount;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Each event is checked again, since a listener may pause, load or release.
					PlayerStateChangeListener state = isCurrentLoad(load) ? stateListener() : null;
					if (state != null) {
						state.onLoading();
					}
					state = isCurrentLoad(load) ? stateListener() : null;
					if (state != null) {
						state.onLoaded(videoId);
					}
					state = isCurrentLoad(load) ? stateListener() : null;
					if (state != null) {
						state.onVideoStarted();
					}
					// A pause that came before the video loaded leaves it paused.
					PlaybackEventListener playback = null;
					synchronized (StandInPlayer.this) {
						if (isCurrentLoad(load) && mPlaying) {
							playback = mPlaybackEventListener;
						}
					}
					if (playback != null) {
						playback.onPlaying();
					}
				}
			});
		}

		@Override
		public synchronized void play() {
			checkNotReleased();
			if (mVideoId != null && !mPlaying) {
				mPlaying = true;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						PlaybackEventListener playback = playbackListener();
						if (playback != null) {
							playback.onPlaying();
						}
					}
				});
			}
		}

		@Override
		public synchronized void pause() {
			checkNotReleased();
			if (mPlaying) {
				mPlaying = false;
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						PlaybackEventListener playback = playbackListener();
						if (playback != null) {
							playback.onPaused();
						}
					}
				});
			}
		}

		@Override
		public synchronized void release() {
			checkNotReleased();
			mReleased = true;
			mPlaying = false;
			mPlaybackEventListener = null;
			mPlayerStateChangeListener = null;
		}

		/** The stand-in plays no sound, so there is no audio focus to manage. */
		@Override
		public synchronized void setManageAudioFocus(boolean manageAudioFocus) {
			checkNotReleased();
		}

		/** The stand-in has no full-screen mode. */
		@Override
		public synchronized void setFullscreenControlFlags(int controlFlags) {
			checkNotReleased();
		}

		/** The stand-in shows no controls in any style. */
		@Override
		public synchronized void setPlayerStyle(PlayerStyle style) {
			checkNotReleased();
		}

		@Override
		public synchronized void setPlaybackEventListener(PlaybackEventListener listener) {
			checkNotReleased();
			mPlaybackEventListener = listener;
		}

		@Override
		public synchronized void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			checkNotReleased();
			mPlayerStateChangeListener = listener;
		}
	}
}
