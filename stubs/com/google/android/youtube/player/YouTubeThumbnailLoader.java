/*
 * Stand-in for the YouTube Android Player API's YouTubeThumbnailLoader
 * (com.google.android.youtube.player), which no package registry serves.
 * Only the members the app calls or implements are here. The loader behind it is
 * YouTubeThumbnailView's stand-in: it fetches nothing; for each video it shows a
 * plain solid colour (picked from the video id) in the view and reports the
 * thumbnail loaded, on the main looper. After release() every call throws
 * IllegalStateException, as the real loader does.
 */
package com.google.android.youtube.player;

public interface YouTubeThumbnailLoader {

	interface OnThumbnailLoadedListener {
		void onThumbnailLoaded(YouTubeThumbnailView view, String videoId);

		/** Never reported by the stand-in. */
		void onThumbnailError(YouTubeThumbnailView view, ErrorReason errorReason);
	}

	/** Why a thumbnail failed; the stand-in never fails, so it names no reason. */
	enum ErrorReason {
	}

	void setOnThumbnailLoadedListener(OnThumbnailLoadedListener listener);

	/** Shows the thumbnail of the video in the loader's view. */
	void setVideo(String videoId);

	/** Stops the loader; any later call throws IllegalStateException. */
	void release();
}
