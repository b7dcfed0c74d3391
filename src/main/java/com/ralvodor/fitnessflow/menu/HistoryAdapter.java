/*
 * Backs the workout history list by copying the sessions of a FitnessHistory into newest-first
 * order and binding each row's thumbnail, title, duration, date and note. Rows are built once and
 * then reused through a view holder that caches their child views. Shared click listeners get
 * their data from view tags that getView sets: the session for do-again and sharing, and the
 * display position for editing. The edit listener turns that display position back into an index
 * into the stored history before it calls HistoryActivity.
 */
package com.ralvodor.fitnessflow.menu;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeThumbnailView;
import com.ralvodor.fitnessflow.FitnessFlowApplication;
import com.ralvodor.fitnessflow.R;
import com.ralvodor.fitnessflow.app.FitnessFlowBaseAdapter;
import com.ralvodor.fitnessflow.data.FitnessHistory;
import com.ralvodor.fitnessflow.data.FitnessSession;
import com.ralvodor.fitnessflow.share.FacebookHandler;
import com.ralvodor.fitnessflow.share.FitnessFlowShareUtil;
import com.ralvodor.lib.Constants;
import com.ralvodor.lib.sharing.TwitterShareUtil;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.GanUtil;
import com.ralvodor.lib.utils.Log;
import com.ralvodor.lib.utils.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HistoryAdapter extends FitnessFlowBaseAdapter {

	private static final String TAG = HistoryAdapter.class.getSimpleName();

	/**
	 * Sessions in display order: index 0 is the last session stored in FitnessHistory. Only
	 * setData fills it.
	 */
	private final ArrayList<FitnessSession> mData = new ArrayList<FitnessSession>();

	/**
	 * The format strings in this group are read from resources once, in the constructor, and
	 * reused for every row.
	 */
	private final String mDateFormat;

	private final String mTimeFormat;

	private final String mTimeFormatHoursMinsSecs;

	private final String mTimeFormatMinsSecs;

	private final String mTimeFormatSecs;
	
	/**
	 * True when the screen is narrower than 540 dp. Each HistoryViewHolder reads it to clear the
	 * share button labels.
	 */
	private final boolean mSmallDisplay;

	public HistoryAdapter(HistoryActivity activity, final FitnessHistory fitnessHistory) {
		super(activity);
		// setData uses only mData and its argument, so it can run before the format strings are
		// loaded.
		setData(fitnessHistory);
		mDateFormat = mActivity.getString(R.string.fitness_history_date_format);
		mTimeFormat = mActivity.getString(R.string.history_time_format_str);
		mTimeFormatHoursMinsSecs = mActivity.getString(R.string.history_time_hr_min_sec);
		mTimeFormatMinsSecs = mActivity.getString(R.string.history_time_min_sec);
		mTimeFormatSecs = mActivity.getString(R.string.history_time_sec);
		
		mSmallDisplay = activity.getScreenWidthDP() < 540;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public FitnessSession getItem(int position) {
		// Returns null for a position past the end. getView then binds nothing and returns
		// convertView as it was given.
		return position >= mData.size() ? null : mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are display positions, not session identities, so they shift when setData reorders
		// or changes the list.
		return position;
	}

	/**
	 * Caches a row's child views so that recycled rows skip findViewById. It is built only for
	 * newly inflated rows.
	 */
	private class HistoryViewHolder {
		public TextView mTitle, mDurationText, mDateText, mNoteText;
		public TextView mFacebookButton, mTwitterButton;
		public YouTubeThumbnailView mThumbnail;
		public ImageView mDoAgainButton, mEditButton;

		public HistoryViewHolder(View convertView) {
			mThumbnail = (YouTubeThumbnailView) convertView.findViewById(R.id.history_item_thumbnail);
			mTitle = (TextView) convertView.findViewById(R.id.history_item_title);
			mDurationText = (TextView) convertView.findViewById(R.id.history_item_duration);
			mDateText = (TextView) convertView.findViewById(R.id.history_item_date);
			mNoteText = (TextView) convertView.findViewById(R.id.history_item_note);
			mFacebookButton = (TextView) convertView.findViewById(R.id.history_fb_icon);
			mTwitterButton = (TextView) convertView.findViewById(R.id.history_twitter_icon);
			mEditButton = (ImageView) convertView.findViewById(R.id.history_item_edit_button);
			mDoAgainButton = (ImageView) convertView.findViewById(R.id.history_item_do_again_button);

			// icons only on narrow screens
			if (mSmallDisplay) {
				mTwitterButton.setText(null);
				mFacebookButton.setText(null);
			}
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		final FitnessSession session = getItem(position);
		if (session != null) {
			final HistoryViewHolder holder;
			YouTubeThumbnailViewHelper helper;
			// For a new row: inflate it, create a thumbnail helper bound to this adapter,
			// initialize the YouTube thumbnail with the developer key, and attach the four shared
			// listeners once. The listeners read per-row data from tags, not from a captured
			// position.
			if (view == null) {
				view = mInflater.inflate(R.layout.history_list_item, null);
				helper = new YouTubeThumbnailViewHelper(this);
				holder = new HistoryViewHolder(view);
				holder.mThumbnail.initialize(FitnessFlowApplication.getDeveloperKey(), helper
						.getInitializedListener());
				// The helper is stored on the thumbnail's tag and the holder on the row's tag, so
				// the reuse branch can get both back.
				holder.mThumbnail.setTag(helper);
				view.setTag(holder);
				holder.mDoAgainButton.setOnClickListener(mOnDoAgainClickListener);
				holder.mEditButton.setOnClickListener(mOnEditClickListener);
				holder.mFacebookButton.setOnClickListener(mOnFacebookClickListener);
				holder.mTwitterButton.setOnClickListener(mOnTwitterClickListener);
			} else {
				// we've just avoided calling findViewById() on resource every
				// time
				// just use the viewHolder
				holder = (HistoryViewHolder) view.getTag();
				helper = (YouTubeThumbnailViewHelper) holder.mThumbnail.getTag();
			}
			// Shows the placeholder before the helper loads the new video, so a reused row never
			// shows the previous session's thumbnail.
			holder.mThumbnail.setImageResource(R.drawable.default_history_thumbnail);
			helper.setVideo(session.getThumbnailUrl());
			String title = session.getSessionTitle();
			if (StringUtil.isNullOrEmpty(title))
				title = FitnessSession.getDefaultSessionTitle(mActivity, getCount() - position);
			holder.mTitle.setText(title);
			holder.mDurationText.setText(String.format(mTimeFormat,
					FitnessSession.getFormattedDurationString(mActivity, session.getSessionDuration())));
			holder.mNoteText.setText(session.getNote());

			// If the stored date cannot be parsed, the error is only logged and the date view
			// keeps its current text.
			try {
				Date date = DateUtil.parseFullDateTime(session.getSessionDate());
				String str = String.format(mDateFormat, DateUtil.formatMonthDateYear(date), DateUtil
						.formatTimeOnly(date).toLowerCase(Locale.US));
				holder.mDateText.setText(str);
			} catch (ParseException pe) {
				Log.error(TAG, "ParseException: %s", pe.getMessage());
			}

			// These tags give the shared listeners what they need: the session for do-again and
			// sharing, and the display position for editing.
			holder.mDoAgainButton.setTag(session);
			holder.mEditButton.setTag(Integer.valueOf(position));
			holder.mFacebookButton.setTag(session);
			holder.mTwitterButton.setTag(session);
		}

		return view;
	}

	/**
	 * Rebuilds the list in reverse: history sessions [0, 1, 2] become mData [2, 1, 0]. An empty
	 * history leaves mData empty.
	 */
	protected void setData(final FitnessHistory fitnessHistory) {
		mData.clear();
		// listview displays history data in reverse order (most recent first),
		// so reverse it here
		for (int i = fitnessHistory.getHistorySize() - 1; i >= 0; i--) {
			mData.add(fitnessHistory.getSession(i));
		}
	}

	private String getFormattedTimeString(int totalSecs) {
		int numHrs = totalSecs / 3600;
		int numMins = (totalSecs % 3600) / Constants.SECONDS_PER_MINUTE;
		int numSecs = totalSecs % Constants.SECONDS_PER_MINUTE;
		if (numHrs > 0) {
			return String.format(mTimeFormatHoursMinsSecs, numHrs, numMins, numSecs);
		} else if (numMins > 0) {
			return String.format(mTimeFormatMinsSecs, numMins, numSecs);
		} else {
			return String.format(mTimeFormatSecs, numSecs);
		}
	}

	private final View.OnClickListener mOnDoAgainClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Passes the session tagged on this row to HistoryActivity so it can be run again.
			FitnessSession session = (FitnessSession) v.getTag();
			((HistoryActivity) mActivity).handleDoAgainClick(session);
		}
	};

	private final View.OnClickListener mOnEditClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A missing tag is recorded as an analytics event and the click is ignored. Otherwise
			// the display position becomes a stored-history index: with 5 sessions, position 0
			// maps to index 4.
			Integer position = (Integer) v.getTag();
			if (position == null) {
				GanUtil.trackEventCategory("activity_errors", "edit_null_position");
				return;
			}

			// the displayed list from listview is in reverse order of stored
			// history, fix that here
			((HistoryActivity) mActivity).showEditDialog(getCount() - position - 1);
		}
	};

	private final View.OnClickListener mOnTwitterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// The tagged session is only checked for null. A null session is recorded as an
			// analytics event, and otherwise a general workout tweet is shared.
			FitnessSession session = (FitnessSession) view.getTag();
			if (session == null)
				GanUtil.trackEventCategory("activity_errors", "history_twitter_null_session");
			else
				TwitterShareUtil.shareViaTwitter(mActivity, mActivity.getString(R.string.fitness_flow_twitter_subject),
						FitnessFlowShareUtil.getWorkoutTweet(mActivity, "twt3"));
		}
	};

	private final View.OnClickListener mOnFacebookClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Without a session, the click is recorded as an analytics event and nothing is
			// shared.
			FitnessSession session = (FitnessSession) view.getTag();
			if (session == null) {
				GanUtil.trackEventCategory("activity_errors", "history_fb_null_session");
				return;
			}

			// The post title and description both come from the session's duration.
			String title = FitnessFlowShareUtil.getFacebookPostTitleForWorkout(mActivity,
					session.getSessionDuration(), true);
			String imageUrl = session.getImageUrl();
			// Sessions with no image of their own fall back to the app-wide Facebook image.
			if (imageUrl == null)
				imageUrl = FitnessFlowShareUtil.getFacebookImageUrlForApp();
			Bundle params = FacebookHandler.getFacebookBundle(imageUrl, FitnessFlowShareUtil.getFacebookLink("fb_3"),
					title,
					FitnessFlowShareUtil.getFacebookPostDesc(mActivity, FitnessSession.getFormattedDurationString(
							mActivity, session.getSessionDuration())));
			// Hands the post to FacebookHandler, labelled with the "history" source string.
			FacebookHandler.handleFacebookShareRequest(mActivity, params, "history");

		}
	};

}
