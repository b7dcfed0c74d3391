/*
 * Stand-in for the YouTube Android Player API's YouTubeThumbnailView
 * (com.google.android.youtube.player), which no package registry serves.
 * It is a plain ImageView that inflates from XML layouts. initialize() always
 * succeeds: it hands the listener, on the main looper, a stand-in loader that
 * fetches no thumbnail. For each video it is given, that loader shows a plain
 * solid colour picked from the video id (so different videos look different) and
 * reports the thumbnail loaded, on the main looper. After release() every call
 * throws IllegalStateException, and thumbnails not yet shown are dropped.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

	public interface OnInitializedListener {
		void onInitializationSuccess(YouTubeThumbnailView view, YouTubeThumbnailLoader loader);

		/** Never reported by the stand-in. */
		void onInitializationFailure(YouTubeThumbnailView view, YouTubeInitializationResult error);
	}

	/** Muted placeholder colours, light enough to tell apart and to keep text near them readable. */
	private static final int[] PLACEHOLDER_COLOURS = {
		0xFF8FA8C8, 0xFF9CC3A0, 0xFFD8B48A, 0xFFC49AB8, 0xFF92C2C2, 0xFFC8C08A
	};

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public YouTubeThumbnailView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(String developerKey, final OnInitializedListener listener) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onInitializationSuccess(YouTubeThumbnailView.this, new StandInLoader());
			}
		});
	}

	/** The loader handed out by initialize(); it shows a solid colour for each video. */
	private final class StandInLoader implements YouTubeThumbnailLoader {
		private OnThumbnailLoadedListener mListener;
		/** Counts setVideo calls, so that only the video last asked for is shown. */
		private int mRequestCount;
		private boolean mReleased;

		private void checkNotReleased() {
			if (mReleased) {
				throw new IllegalStateException("This YouTubeThumbnailLoader has been released");
			}
		}

		@Override
		public void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener) {
			checkNotReleased();
			mListener = listener;
		}

		@Override
		public void setVideo(final String videoId) {
			checkNotReleased();
			final int request = ++mRequestCount;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mReleased || request != mRequestCount) {
						return;
					}
					int colour = PLACEHOLDER_COLOURS[
							Math.abs(String.valueOf(videoId).hashCode() % PLACEHOLDER_COLOURS.length)];
					setImageDrawable(new ColorDrawable(colour));
					if (mListener != null) {
						mListener.onThumbnailLoaded(YouTubeThumbnailView.this, videoId);
					}
				}
			});
		}

		@Override
		public void release() {
			checkNotReleased();
			mReleased = true;
			mListener = null;
		}
	}
}
