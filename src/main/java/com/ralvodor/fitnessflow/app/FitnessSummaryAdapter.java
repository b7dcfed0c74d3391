/*
 * Supplies one list row per exercise of a finished FitnessSession, showing its YouTube thumbnail,
 * title and formatted duration. Rows are recycled through a view holder stored as the row's tag,
 * with a YouTubeThumbnailViewHelper stored as the thumbnail's tag. Each thumbnail view is
 * therefore initialized once and afterwards only told which video to show.
 */
package com.ralvodor.fitnessflow.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeThumbnailView;
import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.data.ExerciseInfo;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.lib.utils.TimeUtil;

/**
 * A list adapter to contain the exercise information for a completed workout session
 */
public class FitnessSummaryAdapter extends FitnessFlowBaseAdapter {
	/**
	 * May be null, in which case the list is empty.
	 */
	private final FitnessSession mData;

	/**
	 * Holds the three child views of a row so recycled rows skip findViewById.
	 */
	private class SummaryViewHolder {
		public YouTubeThumbnailView mThumbnail;
		public TextView mExerciseName;
		public TextView mExerciseDuration;

		public SummaryViewHolder(YouTubeThumbnailView mThumbnail,
								 TextView mExerciseName,
								 TextView mExerciseDuration) {
			this.mThumbnail = mThumbnail;
			this.mExerciseName = mExerciseName;
			this.mExerciseDuration = mExerciseDuration;
		}
	}

    public FitnessSummaryAdapter(Activity activity, FitnessSession data) {
        super(activity);
        mData = data;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
	public int getCount() {
		// The count comes straight from the session and is zero for null data.
		return (mData == null) ? 0 : mData.getNumExercises();
	}

	@Override
	public ExerciseInfo getItem(int position) {
		// Returns null for null or empty data; otherwise the position is passed to the session's
		// getExercise.
		return (mData == null || mData.getNumExercises() == 0) ? null : mData.getExercise(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ExerciseInfo exerciseInfo = getItem(position);
		// With no item, the given convertView is returned unchanged and nothing is bound.
		if (exerciseInfo == null) {
			// this should not usually happen - just return view
			return convertView;
		}

		YouTubeThumbnailViewHelper thumbHelper;
		SummaryViewHolder vh;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.summary_list_item, null);
			vh = new SummaryViewHolder(
					(YouTubeThumbnailView) convertView.findViewById(R.id.summaryThumbView),
					(TextView) convertView.findViewById(R.id.summaryExerciseName),
					(TextView) convertView.findViewById(R.id.summaryExerciseDuration)
			);

			// Only new rows create a helper and initialize the thumbnail with the developer key;
			// attaching the helper to the thumbnail lets recycled rows reuse both.
			thumbHelper = new YouTubeThumbnailViewHelper(this);
			vh.mThumbnail.initialize(FitnessFlowApplication.getDeveloperKey(), thumbHelper.getInitializedListener());
			vh.mThumbnail.setTag(thumbHelper);

			convertView.setTag(vh); // store the entire viewholder structure

		} else {
			vh = (SummaryViewHolder) convertView.getTag();
			thumbHelper = (YouTubeThumbnailViewHelper) vh.mThumbnail.getTag();
		}


		// set custom placeholder thumb image as background
		vh.mThumbnail.setImageResource(R.drawable.default_exercise_thumbnail);

		// setup the youtube thumbnail - pass relevant video info to helper
		thumbHelper.setVideo(exerciseInfo.getVideoId());

        // Title and duration are rebound on every call because a recycled row still holds the
        // previous exercise's text.
        vh.mExerciseName.setText(exerciseInfo.getTitle());
        vh.mExerciseDuration.setText(TimeUtil.getFormattedTimeString(exerciseInfo.getDurationSecs()));

		return convertView;
	}
}
