package com.ralvodor.lib.models.abs;

import org.json.JSONObject;

/**
 * Provides a base object which is "backed" by a JSON object.
 */
public abstract class JSONBackedObject {
	
	private JSONObject mBackingJsonObject;
	
	/**
	 * Leaves the backing object null, so getJSONObject returns null and getJSONString cannot be
	 * used until a subclass sets one.
	 */
	protected JSONBackedObject() {
		
	}
	
	public JSONBackedObject(JSONObject json) {
		mBackingJsonObject = json;
	}
	
	public JSONObject getJSONObject() {
		return mBackingJsonObject;
	}
	
	public String getJSONString() {
        return mBackingJsonObject.toString();
	}

}
