/*
 * Keeps the activity, an inflater built from it, and every thumbnail loader that a
 * YouTubeThumbnailViewHelper reports on successful initialization, so releaseThumbnails can
 * release them all together. The helper bridges the asynchronous initialization of a thumbnail
 * view and setVideo calls. A video id set before the loader exists is held and loaded on success,
 * and later ids go straight to the loader. Load failures from a loader are swallowed.
 */
package com.ralvodor.fitnessflow.app;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.ralvodor.lib.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class for ListView adapter in VideoActivity or activity that includes video list
 */
public abstract class FitnessFlowBaseAdapter extends BaseAdapter {
	
	protected Activity mActivity;
	protected LayoutInflater mInflater;

    /**
     * Shared no-op listener a helper uses until setThumbnailLoadedListener replaces it.
     */
    private final static YouTubeThumbnailLoader.OnThumbnailLoadedListener mDefaultThumbnailLoadedListener = new
            YouTubeThumbnailLoader.OnThumbnailLoadedListener() {
        @Override
        public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) {
        }

        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView view, String s) {
        }
    };

    /**
     * Grows by one loader per successful helper initialization and is emptied only by
     * releaseThumbnails.
     */
    private final List<YouTubeThumbnailLoader> mThumbnailLoaders;

    protected FitnessFlowBaseAdapter(Activity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        mThumbnailLoaders = new ArrayList<YouTubeThumbnailLoader>();
    }

    public void registerThumbnailLoader(YouTubeThumbnailLoader loader) {
        mThumbnailLoaders.add(loader);
    }

    /**
     * Release all awareness of registered thumbnail loaders.
     */
    public void releaseThumbnails() {
        // An IllegalStateException from one loader is ignored, so the others are still released.
        for (YouTubeThumbnailLoader loader : mThumbnailLoaders) {
            try {
                loader.release();
            } catch (IllegalStateException e) {
                // ignore
            }
        }
        // Cleared after releasing, so the released loaders are not held or released again.
        mThumbnailLoaders.clear();
    }

    /**
     * Helper class for managing the lifecycle of the Youtube thumbnail view.
     */
	public class YouTubeThumbnailViewHelper {

        /**
         * Listener for when a given instance of YouTubeThumbnailView is initialized.
         */
        private final YouTubeThumbnailView.OnInitializedListener mOnInitializedListener = new
                YouTubeThumbnailView.OnInitializedListener() {
            @Override
            public void onInitializationSuccess(YouTubeThumbnailView thumbnailView, YouTubeThumbnailLoader loader) {
                // The helper is an inner class, so the loader is registered with the enclosing
                // adapter for later release.
                registerThumbnailLoader(loader);
                mThumbnailLoader = loader;
                mThumbnailLoader.setOnThumbnailLoadedListener(mOnLoadedListener);
                // Loads the id held from an earlier setVideo and clears it; with none held,
                // safeLoad returns at once on null.
                safeLoad(mThumbnailToLoad);
                mThumbnailToLoad = null;
            }

            @Override
            public void onInitializationFailure(YouTubeThumbnailView thumbnailView, YouTubeInitializationResult result) {
            }
        };

        /**
         * Only the latest id set before initialization survives: setVideo("a") then setVideo("b")
         * loads only "b".
         */
        private String mThumbnailToLoad = null;
        private YouTubeThumbnailLoader.OnThumbnailLoadedListener mOnLoadedListener = mDefaultThumbnailLoadedListener;
        private YouTubeThumbnailLoader mThumbnailLoader = null;

        public YouTubeThumbnailViewHelper(FitnessFlowBaseAdapter adapter) {
        }

        public void setVideo(String videoId) {
            if (mThumbnailLoader == null) {
                mThumbnailToLoad = videoId;
            } else {
                safeLoad(videoId);
            }
        }

        public void setThumbnailLoadedListener(YouTubeThumbnailLoader.OnThumbnailLoadedListener listener) {
            mOnLoadedListener = listener;
        }

        public YouTubeThumbnailView.OnInitializedListener getInitializedListener() {
            return mOnInitializedListener;
        }

        private void safeLoad(String videoId) {
            // Null or empty ids load nothing.
            if (StringUtil.isNullOrEmpty(videoId)) {
                return; // no video to load
            }
            try {
                mThumbnailLoader.setVideo(videoId);
            } catch (java.lang.IllegalStateException e) {
                return;
            }
        }
    }
}
