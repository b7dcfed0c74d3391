/*
 * Holds a page of recent updates read from a JSON object whose recent_updates member carries the
 * updates array and the has_more flag, building one RecentUpdateObject per array element.
 */
package com.ralvodor.lib.models.social;

import com.ralvodor.lib.models.abs.SerializableJsonBackedList;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List of recent updates
 */
public class RecentUpdatesList extends SerializableJsonBackedList<RecentUpdateObject> {	
	private static final long serialVersionUID = 4927042044315630558L;

	private static final String JSON_RECENT_UPDATES = "recent_updates";
	private static final String JSON_UPDATES = "updates";
	private static final String JSON_HAS_MORE = "has_more";

	public RecentUpdatesList() { }

	/**
	 * Create a collection of recent updates.
	 * Should be generated from JSON that looks like:
	 * {
	 *    "recent_updates": {
	 *    						"updates": [ {...}, {...}, ... ],
	 *    						"has_more": [true, false]
	 *    }
	 * }
	 * 
	 * @throws JSONException 
	 * @throws ParseException 
	 */
	public RecentUpdatesList(final JSONObject json) throws JSONException, ParseException {
		super(json);
	}

	@Override
	protected RecentUpdateObject createObjectFromJson(final JSONObject json) throws JSONException, ParseException {
		return new RecentUpdateObject(json);
	}

	@Override
	protected synchronized void setFieldsFromJson(JSONObject json) throws JSONException, ParseException {
		// recent_updates, its updates array and its has_more flag are all required; a missing one
		// throws before mHasData is set, so the flag only turns true after the list and has_more
		// are filled.
		JSONObject recentUpdates=json.getJSONObject(JSON_RECENT_UPDATES);
		JSONArray updatesArray = recentUpdates.getJSONArray(JSON_UPDATES);
		
		createListFromJsonArray(updatesArray);
		
		mHasMore = recentUpdates.getBoolean(JSON_HAS_MORE);
		mHasData = true;
	}
}
