package com.ralvodor.lib.models.social;

import com.ralvodor.lib.models.abs.SerializableJsonBackedList;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic list of users
 */
public class UserList extends SerializableJsonBackedList<FollowableUser> {	
	private static final long serialVersionUID = 834314286338680068L;
	
	protected static final String JSON_USER_LIST = "user_list";
	protected static final String JSON_USERS = "users"; 
	protected static final String JSON_HAS_MORE = "has_more";

//	 {"user_list":
//		  {
//			"users": [user_object, ...],
//			"has_more": [true, false]
//	 }
	
	private final FollowableUser.FollowState mDefaultFollowState;
	
	/**
	 * Text that is not valid JSON throws JSONException from the JSONObject constructor.
	 */
	public UserList(String jsonString, FollowableUser.FollowState defaultFollowState) throws JSONException, ParseException {
		this(new JSONObject(jsonString), defaultFollowState);
	}
	
	public UserList(final JSONObject json, FollowableUser.FollowState defaultFollowState) throws JSONException, ParseException {
		super(json);
		mDefaultFollowState = defaultFollowState;
		// Parsing happens here, after mDefaultFollowState is assigned. Every FollowableUser
		// therefore starts in that state rather than null.
		setFieldsFromJsonAfterInit(json);
	}
	
	public String getBackingJsonString() {
		return mBackingJsonObject.toString();
	}
	
	/**
	 * Creates a followable user from a user JSON object, using the default follow state.
	 * @throws JSONException 
	 */
	@Override
	protected FollowableUser createObjectFromJson(JSONObject object) throws JSONException {
		// Each created user receives the list's shared default follow state.
		return new FollowableUser(object, mDefaultFollowState);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * NOTE: fields are set from setFieldsFromJsonAfterInit instead, so that mDefaultFollowState is
	 * assigned before the list objects are created.
	 */
	@Override
	protected synchronized void setFieldsFromJson(final JSONObject json) throws JSONException, ParseException {

	}
	
	/**
	 * Set the fields from JSON after instantiation of this object
	 * @throws JSONException
	 * @throws ParseException
	 */
	private synchronized void setFieldsFromJsonAfterInit(final JSONObject json) throws JSONException, ParseException {
		JSONObject userList=json.getJSONObject(JSON_USER_LIST);
		JSONArray usersArray = userList.getJSONArray(JSON_USERS);
		createListFromJsonArray(usersArray);
		// has_more is optional here and defaults to false. The other social lists treat it as
		// required.
		mHasMore = userList.optBoolean(JSON_HAS_MORE, false);
		// Reached only when user_list and its users array both parsed.
		mHasData = true;
	}
}
