/*
 * Builds a comment from one JSON object, copying its id, text and commenter fields and parsing its
 * creation time, then precomputes a styled span for an update stream. The span is built last in
 * the constructor because it reads the text and commenter name, which must already be assigned.
 */
package com.ralvodor.lib.models.social;

import android.text.Html;
import android.text.Spanned;

import com.ralvodor.lib.models.abs.JSONBackedObject;
import com.ralvodor.lib.utils.DateUtil;
import com.ralvodor.lib.utils.StringUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentObject extends JSONBackedObject {
	public static final String ROOT_JSON_TAG = "comment";
	private static final String ID = "id";
	private static final String TEXT = "text";
	private static final String CREATED_AT = "created_at";
	private static final String COMMENTER_LOGIN_SLUG = "commenter_login_slug";
	private static final String COMMENTER_NAME = "commenter_name";

	public final String mCommenterLoginSlug;
	public final String mCommenterName;
	public final long mId;
	public final String mText;
	public final Date mCreatedAt;
	public final Spanned mUpdateStreamHtml;

	public CommentObject(JSONObject json) throws JSONException {
		super(json);
		mId = json.optLong(ID);
		mCommenterLoginSlug=json.optString(COMMENTER_LOGIN_SLUG);
		mCommenterName=json.optString(COMMENTER_NAME);
		mText=json.optString(TEXT);
		// Stays null when created_at is absent, is JSON null or fails to parse; the ParseException
		// is swallowed, so a bad timestamp never stops the comment from being built.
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
	
	public String getCommenterLoginSlug() {
		return mCommenterLoginSlug;
	}
	
	public String getCommenterName() {
		return mCommenterName;
	}

	private Spanned updateStreamHTML() {
		// font color = blue, font styles = bold

		String t = "";
		if (!StringUtil.isNullOrEmpty(mText)) {
			t = mText;
			// Texts over 140 characters are cut and marked, so a 200-character text becomes its
			// first 140 characters plus three dots, 143 in all; truncating before escaping keeps
			// the cut from landing inside an escaped entity.
			if (t.length() > 140)
				t = t.substring(0, 140) + "...";
		}

		StringBuffer sb = new StringBuffer();
		sb.append("<font color=\"#1585AD\"><b>");
		sb.append(StringUtil.escapeHtmlChars(mCommenterName));
		sb.append("</b></font> ");
		sb.append(StringUtil.escapeHtmlChars(t));
		return Html.fromHtml(sb.toString());
	}

}
