package com.ralvodor.lib.models.social;

import com.ralvodor.lib.models.abs.SerializableJsonBackedList;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the list of users that a viewing user can follow-back or is currently following
 *
 */
public class ViewingUserList extends SerializableJsonBackedList<ViewingUser> {	
	private static final long serialVersionUID = -3967354779619682408L;
	
	private static final String VIEWING_USERS = "viewing_users";
	private static final String JSON_HAS_MORE = "has_more";
	
	public ViewingUserList() { }

	/**
	 * Create a collection of users based on a collection of viewing users.
	 * Should be generated from JSON that looks like:
	 * {
	 *   viewing_users : [ {viewing_user_object}, ...],
	 *   has_more : [true, false]
	 * }
	 * 
	 * @throws JSONException 
	 * @throws ParseException 
	 */
	public ViewingUserList(final JSONObject json) throws JSONException, ParseException {
		super(json);
	}

	/**
	 * Sets the list and its metadata from the viewing_users array and has_more flag.
	 * @throws JSONException 
	 */
	@Override
	protected synchronized void setFieldsFromJson(final JSONObject json) throws JSONException, ParseException {
		// Both viewing_users and has_more are required, and a missing one throws JSONException.
		JSONArray friendArray = json.getJSONArray(VIEWING_USERS);
		createListFromJsonArray(friendArray);
		// Read after the list is built. mHasData is set only when both were present.
		mHasMore = json.getBoolean(JSON_HAS_MORE);
		mHasData = true;
	}

	/**
	 * Creates a viewing user from a viewing user JSON object.
	 * @throws JSONException 
	 */
	@Override
	protected ViewingUser createObjectFromJson(final JSONObject json) throws JSONException, ParseException {
		// Each entry must contain a nested user object, or the whole list fails.
		return new ViewingUser(json);
	}
	
	/**
	 * Defines the type of viewing user list for the given list
	 *
	 */
	public static enum ViewingUserListType {
		/**
		 * The JSON tag is lowercase, while the constant name is uppercase.
		 */
		FOLLOWING("following"),
		FOLLOWERS("followers");

		private final String mJsonTag;

		private ViewingUserListType(String jsonTag) {
			mJsonTag = jsonTag;
		}

		public String jsonTag() {
			return mJsonTag;
		}

		/**
		 * Compares against mJsonTag, and the match is case-sensitive. "following" matches, but
		 * "FOLLOWING" throws IllegalStateException. A null tag throws NullPointerException.
		 */
		public static ViewingUserListType listTypeFromJsonTag(String jsonTag) {
			for (ViewingUserListType t: ViewingUserListType.values()) {
				if (jsonTag.equals(t.jsonTag())) {
					return t;
				}
			}
			throw new IllegalStateException("Invalid list type: " + jsonTag);
		}
	}
	
	/**
	 * Equality and hashing delegate unchanged to SerializableJsonBackedList.
	 */
	@Override
    public boolean equals(final Object obj) {
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		return super.hashCode();
	}
}
