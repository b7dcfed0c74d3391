/*
 * Backs the exercise list with its own ArrayList: setExercises replaces the contents, while
 * addExercise and addExercises append entries not already present according to equals. getView
 * recycles rows through a view holder; each new row gets a YouTubeThumbnailViewHelper that
 * initializes the thumbnail view once with the developer key. Every later bind shows a default
 * image and asks the helper to load that exercise's video thumbnail.
 */
package com.ralvodor.fitnessflow.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeThumbnailLoader;
import com.google.android.youtube.player.YouTubeThumbnailView;
import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.data.BaseExerciseInfo;
import com.ralvodor.lib.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Adapter class for listview of exercises in FitnessFlowActivity
 */
public class FitnessFlowAdapter extends FitnessFlowBaseAdapter {

    private static final String TAG = FitnessFlowAdapter.class.getSimpleName();

	/**
	 * No-op listener given to every row's helper, so thumbnail load results and errors are
	 * ignored.
	 */
	private final YouTubeThumbnailLoader.OnThumbnailLoadedListener mThumbnailLoadedListener = new YouTubeThumbnailLoader.OnThumbnailLoadedListener(){
        @Override
        public void onThumbnailError(YouTubeThumbnailView view, YouTubeThumbnailLoader.ErrorReason errorReason) { }
        @Override
        public void onThumbnailLoaded(YouTubeThumbnailView view, String s) { }
    };

    /**
     * The adapter's own list; exercises are copied into it, so the caller's collection is not
     * kept.
     */
    private final ArrayList<BaseExerciseInfo> mExercises = new ArrayList<BaseExerciseInfo>();

    /**
     * Holding object to hold views associated with a thumbnail
     */
    private class FitnessFlowThumbnailViewHolder {
        public YouTubeThumbnailView mThumbnailView;
        public TextView mTitleText;

        FitnessFlowThumbnailViewHolder(YouTubeThumbnailView mThumbnailView, TextView mTitleText) {
            this.mThumbnailView = mThumbnailView;
            this.mTitleText = mTitleText;
        }
    }

    FitnessFlowAdapter(Activity activity) {
        super(activity);
    }

    /**
     * Clears, copies, then notifies the list view; an empty collection empties the list.
     */
    public void setExercises(Collection<BaseExerciseInfo> exercises) {
        mExercises.clear();
        mExercises.addAll(exercises);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mExercises.size();
    }

    @Override
    public BaseExerciseInfo getItem(int pos) {
    	// Out-of-range positions give null, and getView then returns the supplied view unchanged.
    	if(pos < mExercises.size() && pos >= 0)
    		return mExercises.get(pos);
    	else
    		return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BaseExerciseInfo exerciseInfo = this.getItem(position);
        if (exerciseInfo != null) {
            YouTubeThumbnailViewHelper helper;
            FitnessFlowThumbnailViewHolder viewHolder;
            // New row: the thumbnail view is initialized once here. The helper is stored as the
            // thumbnail view's tag and the holder as the row's tag, so recycled rows reuse both
            // without initializing again.
            if (view == null) {
                view = mInflater.inflate(R.layout.exercise_list_item, null);
                viewHolder = new FitnessFlowThumbnailViewHolder((YouTubeThumbnailView) view.findViewById(R.id.thumbView),
                                                                (TextView) view.findViewById(R.id.exerciseName));
                helper = new YouTubeThumbnailViewHelper(this);
                helper.setThumbnailLoadedListener(mThumbnailLoadedListener);
                viewHolder.mThumbnailView.initialize(FitnessFlowApplication.getDeveloperKey(), helper.getInitializedListener());
                viewHolder.mThumbnailView.setTag(helper);
                view.setTag(viewHolder);
            } else {
                viewHolder = (FitnessFlowThumbnailViewHolder) view.getTag();
                helper = (YouTubeThumbnailViewHelper) viewHolder.mThumbnailView.getTag();
            }

            // The default image is set first, so a recycled row does not show the previous
            // exercise's thumbnail; if the loader is not ready yet, the helper holds the video id
            // until initialization succeeds.
            viewHolder.mThumbnailView.setImageResource(R.drawable.default_exercise_thumbnail);
            helper.setVideo(exerciseInfo.getVideoId());
            viewHolder.mTitleText.setText(exerciseInfo.getTitle());
        }
        return view;
    }

    public void addExercise(BaseExerciseInfo exerciseInfo) {
    	if(exerciseInfo == null) {
    		Log.error(TAG, "addExercise() called with null list!");
    		return;
    	}
    	Log.verbose(TAG, "Adding exercise %d.", exerciseInfo.getId());
		// contains relies on BaseExerciseInfo.equals, so an equal entry is not added twice.
		if(!mExercises.contains(exerciseInfo)) {
			mExercises.add(exerciseInfo);
			notifyDataSetChanged();
		}
	}
    public void addExercises(List<BaseExerciseInfo> exerciseInfoList) {
    	if(exerciseInfoList == null) {
    		Log.error(TAG, "addExercises() called with null list!");
    		return;
    	}
    	Log.verbose(TAG, "Adding %d exercises.", exerciseInfoList.size());
    	// Null entries and duplicates are skipped; the adapter notifies once after the loop, even
    	// when nothing was added.
    	for(BaseExerciseInfo exerciseInfo : exerciseInfoList) {
    		if(exerciseInfo != null && !mExercises.contains(exerciseInfo))
    			mExercises.add(exerciseInfo);
    	}
    	notifyDataSetChanged();
    }

	/**
     * Find and return position of exercise in the list.
     * 
     * @param exerciseInfo
     * @return
     */
	public int getPositionOfExercise(BaseExerciseInfo exerciseInfo) {
		return mExercises.indexOf(exerciseInfo);
	}
}
