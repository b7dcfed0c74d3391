/*
 * Builds a like from one JSON object, keeping its id, liker fields and creation time, and
 * precomputes a styled span naming the liker. A static helper separately builds a span for a count
 * of likers, reading its strings from the context it is given.
 */
package com.ralvodor.lib.models.social;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;

import com.ralvodor.lib.R;
import com.ralvodor.lib.RalvodorApplication;
import com.ralvodor.lib.models.abs.JSONBackedObject;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.StringUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeObject extends JSONBackedObject {
	public static final String ROOT_JSON_TAG = "like";
	
	private static final String ID = "id";
	private static final String LIKER_LOGIN_SLUG = "liker_login_slug";
	private static final String LIKER_NAME = "liker_name";
	private static final String CREATED_AT = "created_at";

	public final long mId;
	public final String mLikerLoginSlug;
	public final String mLikerName;
	
	public final Date mCreatedAt;

	public final Spanned mUpdateStreamHtml;

	public LikeObject(JSONObject json) throws JSONException {
		super(json);
		mId = json.optLong(ID);
		// The isNull check maps both a missing key and a JSON null to an empty string, so neither
		// liker field is ever null.
		mLikerLoginSlug=json.isNull(LIKER_LOGIN_SLUG) ? "" : json.optString(LIKER_LOGIN_SLUG);
		mLikerName=json.isNull(LIKER_NAME) ? "" : json.optString(LIKER_NAME);
		Date d = null;
		try {
			if (!json.isNull(CREATED_AT)) {
				d = DateUtil.parseJSONTimestamp(json.getString(CREATED_AT));
			}
		} catch (ParseException pe) {
			// invalid timestamp
		}
		mCreatedAt = d;
		
		mUpdateStreamHtml = updateStreamHTML();
	}

	public String getLikerLoginSlug() {
		return mLikerLoginSlug;
	}
	
	public String getLikerName() {
		return mLikerName;
	}
	
	private Spanned updateStreamHTML() {
		// font color = blue, font styles = bold
		StringBuffer sb = new StringBuffer();
		sb.append("<font color=\"#1585AD\"><b>");
		sb.append(StringUtil.escapeHtmlChars(mLikerName));
		sb.append("</b></font>");
		// The bold, escaped name is put into the user_likes_message resource with String.format
		// before HTML parsing, so it appears wherever that resource places its format placeholder;
		// this reads the application-wide context, not one passed in.
		String message = String.format(
				RalvodorApplication.getContext().getString(R.string.user_likes_message), sb.toString());
		return Html.fromHtml(message);
	}

	public static Spanned likedByNumberOfPeopleSpan(Context c, int numLikes) {
		// numLikes fills the n_people resource, so 3 gives that resource's text with 3 in it; only
		// that phrase is bold and colored, and like_this follows after a single space.
		String nPeople = String.format(
				c.getString(com.ralvodor.lib.R.string.n_people), numLikes);
		StringBuffer sb = new StringBuffer();
		sb.append("<font color=\"#1585AD\"><b>");
		sb.append(nPeople);
		sb.append("</b></font>");
		sb.append(" ");
		sb.append(c.getString(com.ralvodor.lib.R.string.like_this));

		return Html.fromHtml(sb.toString());
	}
}
