/*
 * Models one entry of a recent-updates feed parsed from JSON: its author, text, timestamp,
 * counters, optional comment and like URLs, and nested comments and likes built as CommentObject
 * and LikeObject. After parsing, markAsLiked and markAsCommented let the caller reflect a new like
 * or comment locally by bumping a counter and prepending the item. Equality and hashing rest on
 * the URL, the three counters, text, timestamp and user, so they shift when either mark method
 * runs.
 */
package com.ralvodor.lib.models.social;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.ralvodor.lib.R;
import com.ralvodor.lib.models.User;
import com.ralvodor.lib.models.iface.ObjectIdProvider;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.StringUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecentUpdateObject implements ObjectIdProvider {
	//URL,
//	num_comments,
//	num_likes,
//	num_related,
//	text,
//	timestamp,
//	user{user_object},
//	comment_url,			//optional
//	like_url,				//optional
//	liked_by_viewer,		//optional
	//comments : [ {comment_object}, ...],	// if exists
	//likes: [ {like_object}, ...]				// if exists
	
	private static final String ID = "id";
	private static final String URL = "URL";
	private static final String TEXT = "text";
	private static final String TIMESTAMP = "timestamp";
	private static final String USER = "user";
	private static final String NUM_COMMENTS = "num_comments";
	private static final String NUM_LIKES = "num_likes";
	private final static String NUM_RELATED = "num_related"; 
	private static final String COMMENT_URL="comment_url";
	private static final String LIKE_URL="like_url";
	private static final String LIKED_BY_VIEWER="liked_by_viewer";
	private static final String COMMENTS="comments";
	private static final String LIKES="likes";

	private final int mId;
	public final String mUrl;
	public final Date mTimestamp;
	public final User mUser;
	public int mNumComments;
	public int mNumLikes;
	
	public final int mNumRelated;
	public final String mText;
	
	public final String mCommentUrl;
	public final String mLikeUrl;
	
	private boolean mLikedByViewer;
	
	// comments and likes associated with activity
	public final ArrayList<CommentObject> mComments;
	public final ArrayList<LikeObject> mLikes;

	public RecentUpdateObject(final JSONObject json) throws JSONException, ParseException {
		// A missing id is stored as Integer.MIN_VALUE, which getObjectId reports as null; every
		// other key read with a get method here is required and throws JSONException when absent.
		mId=json.has(ID) ? json.getInt(ID) : Integer.MIN_VALUE;
		mText=json.getString(TEXT);
		mUrl = json.getString(URL);
		mNumRelated = json.getInt(NUM_RELATED);
		mNumComments=json.getInt(NUM_COMMENTS);
		mNumLikes=json.getInt(NUM_LIKES);
		// Unlike in the nested comments and likes, a timestamp that fails to parse is not caught
		// here and aborts the whole update with ParseException.
		mTimestamp = DateUtil.parseJSONTimestamp(json.getString(TIMESTAMP));
		mUser = new User(json.optJSONObject(USER));
		
		// Missing or JSON-null URLs become null, which canBeCommentedOn and canBeLiked read as not
		// allowed.
		mCommentUrl=json.isNull(COMMENT_URL) ? null : json.optString(COMMENT_URL);
		mLikeUrl=json.isNull(LIKE_URL) ? null : json.optString(LIKE_URL);
		mLikedByViewer = json.optBoolean(LIKED_BY_VIEWER); 
		
		// Both lists are always created, so they are empty rather than null when their array is
		// absent.
		mComments=new ArrayList<CommentObject>();
		JSONArray comments=json.optJSONArray(COMMENTS);
		if (comments!=null) {
			for (int i=0; i<comments.length(); i++) {
				mComments.add(new CommentObject(comments.getJSONObject(i)));
			}
		}
		
		mLikes=new ArrayList<LikeObject>();
		JSONArray likes=json.optJSONArray(LIKES);
		if (likes!=null) {
			for (int i=0; i<likes.length(); i++) {
				mLikes.add(new LikeObject(likes.getJSONObject(i)));
			}
		}
	}
	
	@Override
	public String getObjectId() {
		return (mId == Integer.MIN_VALUE ? null : String.valueOf(mId));
	}
	
	/**
	 * Leaves out the id, the action URLs, the liked flag and the nested lists; the mutable comment
	 * and like counters are included, so the hash changes after markAsLiked or markAsCommented.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
		result = prime * result + mNumComments;
		result = prime * result + mNumLikes;
		result = prime * result + mNumRelated;
		result = prime * result + ((mText == null) ? 0 : mText.hashCode());
		result = prime * result + ((mTimestamp == null) ? 0 : mTimestamp.hashCode());
		result = prime * result + ((mUser == null) ? 0 : mUser.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RecentUpdateObject other = (RecentUpdateObject) obj;
		if (mUrl == null) {
			if (other.mUrl != null)
				return false;
		} else if (!mUrl.equals(other.mUrl))
			return false;
		if (mNumComments != other.mNumComments)
			return false;
		if (mNumLikes != other.mNumLikes)
			return false;
		if (mNumRelated != other.mNumRelated)
			return false;
		if (mText == null) {
			if (other.mText != null)
				return false;
		} else if (!mText.equals(other.mText))
			return false;
		if (mTimestamp == null) {
			if (other.mTimestamp != null)
				return false;
		} else if (!mTimestamp.equals(other.mTimestamp))
			return false;
		if (mUser == null) {
			if (other.mUser != null)
				return false;
		} else if (!mUser.equals(other.mUser))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Update [url=" + mUrl + ", numComments=" + mNumComments
				+ ", numLikes=" + mNumLikes + ", numRelated=" + mNumRelated
				+ ", text=" + mText + ", timestamp=" + mTimestamp
				+ ", user=" + mUser.toString() + "]";
	}

	public boolean canBeCommentedOn() {
		return !StringUtil.isNullOrEmpty(mCommentUrl);
	}
	
	public boolean canBeLiked() {
		return !StringUtil.isNullOrEmpty(mLikeUrl);
	}

	public boolean isLikedByViewer() {
		return mLikedByViewer;
	}
	
	/**
	 * Raises the like count by one and puts the new like at index 0 so the newest comes first; the
	 * count is kept apart from the list and is not recalculated from its size.
	 */
	public void markAsLiked(LikeObject l) {
		mNumLikes++;
		mLikes.add(0, l);
		mLikedByViewer=true;
	}
	
	public void markAsCommented(CommentObject c) {
		mNumComments++;
		mComments.add(0, c);
	}
	
	/**
	 * Creates span object for update text saying how many more comments are associated with the update.
	 * @param numCommentsShown
	 */
	public Spanned createAndNMoreCommentsSpan(Context context, int numCommentsShown) {
		// Counts from the loaded comments list, not mNumComments: with 5 loaded and 2 shown, 3 is
		// passed both as the plural quantity and as the format argument.
		int nMoreComments=mComments.size()-numCommentsShown;
		String text=context.getResources().getQuantityString(R.plurals.n_more_comments_plurals, nMoreComments, nMoreComments);
		
		StringBuffer sb = new StringBuffer();
		sb.append("<font color=\"#1585AD\"><b>");
		sb.append(text);
		sb.append("</b></font> ");
		return Html.fromHtml(sb.toString());
	}
}
