/*
 * Parses one category entry from JSON into immutable public fields; the string constructor only
 * turns text into a JSONObject and delegates. id and category_name are required and throw
 * JSONException if absent, while the other fields fall back to defaults.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONBackedObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * represents a single category
 */

public class CategoryObject extends JSONBackedObject {
	public final int mId;
	public final String mName;
	public final String mNamePhrase;
	public final String mLargeThumbnailUrl;
	public final String mHtmlFragment;
	public final boolean mFeatured;

	private static final String ID = "id";
	private static final String NAME = "category_name";
	private static final String NAME_PHRASE = "category_name_phrase";
	private static final String LARGE_THUMBNAIL_URL = "large_thumbnail_url";
	private static final String HTML_FRAGMENT = "html_fragment";
	private static final String FEATURED = "featured";

	public CategoryObject(String json) throws JSONException {
		this(new JSONObject(json));
	}

	public CategoryObject(JSONObject input) throws JSONException {
		super(input);
		this.mId = input.getInt(ID);
		this.mName = input.getString(NAME);
		// optString yields an empty string, not null, when the key is missing, so the name phrase
		// and thumbnail URL are never null.
		this.mNamePhrase = input.optString(NAME_PHRASE);
		this.mLargeThumbnailUrl = input.optString(LARGE_THUMBNAIL_URL);
		// Unlike the fields around it, a missing or JSON-null html_fragment becomes null.
		this.mHtmlFragment = input.isNull(HTML_FRAGMENT) ? null : input.optString(HTML_FRAGMENT);
		this.mFeatured = input.optBoolean(FEATURED);
	}

	@Override
	public String toString() {
		return this.mName;
	}
}
