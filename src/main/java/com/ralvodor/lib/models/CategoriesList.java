/*
 * Holds a page of CategoryObject entries parsed from an API response shaped as workout_categories
 * → {categories: [...], has_more}. setFieldsFromJson walks that nesting, hands the array to the
 * inherited createListFromJsonArray and records the paging flag, while createObjectFromJson turns
 * one element into a CategoryObject.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.SerializableJsonBackedList;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class for representing a list of categories retrieved from API
 */
public class CategoriesList extends SerializableJsonBackedList<CategoryObject> {
	private static final long serialVersionUID = -9217321447870735076L;

	private static final String JSON_WORKOUT_CATEGORIES = "workout_categories";
	private static final String JSON_CATEGORIES = "categories";
	private static final String JSON_HAS_MORE = "has_more";

	public CategoriesList() {
	}

	public CategoriesList(JSONObject json) throws JSONException, ParseException {
		super(json);
	}

	@Override
	protected CategoryObject createObjectFromJson(JSONObject object) throws JSONException {
		return new CategoryObject(object);
	}

	@Override
	protected synchronized void setFieldsFromJson(JSONObject json) throws JSONException, ParseException {
		// getJSONObject and getBoolean throw JSONException when their key is absent, so a response
		// missing the wrapper or has_more fails the whole parse.
		JSONObject innerJson = json.getJSONObject(JSON_WORKOUT_CATEGORIES);
		JSONArray jsonArray = innerJson.getJSONArray(JSON_CATEGORIES);
		createListFromJsonArray(jsonArray);
		mHasMore = innerJson.getBoolean(JSON_HAS_MORE);
		mHasData = true;
	}

}
