/*
 * Parses the API's response to a recorded activity: point totals, leaderboard place, a status
 * message with its activity URL, a personal-best message, an optional ProgramInstance and a
 * required User. Every field except the props map is fixed at construction; the map starts null
 * and changes only through setProps. getTwitterStatusMessageWithoutUrl and toString derive display
 * text from the message and the URL.
 */
package com.ralvodor.lib.models;

import com.ralvodor.lib.models.abs.JSONBackedObject;
import com.ralvodor.lib.utils.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * class representing a generic tick response from API
 */
public class GenericTick extends JSONBackedObject {
	private static final String TAG = "GenericTick";

	private static final String USER = "user";
	private static final String PROGRAM_INSTANCE = "program_instance";
	private static final String ACTIVITY_POINTS = "activity_points";
	private static final String ACTIVITY_POINTS_THIS_MONTH = "activity_points_this_month";
	private static final String TWITTER_STATUS_MESSAGE = "twitter_status_message";
	private static final String ACTIVITY_URL = "activity_url";
	private static final String PERSONAL_BEST_MESSAGE = "personal_best_message";
	private static final String LEADERBOARD_PLACE = "leaderboard_place";

	private Map<String, String> mProps;

	public Map<String, String> getProps() {
		return mProps;
	}

	public void setProps(Map<String, String> props) {
		this.mProps = props;
	}

	public String getTwitterStatusMessageWithoutUrl() {
		int i = this.mTwitterStatusMessage.indexOf("http://");
		if (i >= 0) {
			// drop the url and the separator characters just before it
			return this.mTwitterStatusMessage.substring(0, Math.max(0, i - 2));
		}
		else {
			return this.mTwitterStatusMessage;
		}
	}

	public final int mActivityPoints;
	public final int mActivityPointsThisMonth;
	public final User mUser;
	public final ProgramInstance mProgramInstance;
	public final String mTwitterStatusMessage;
	public final URL mActivityUrl;
	public final String mPersonalBestMessage;
	public final int mLeaderboardPlace;


	public GenericTick(String json) throws JSONException {
		this(new JSONObject(json));
	}

	public GenericTick(JSONObject input) throws JSONException {
		super(input);
		// Missing points default to 0 and a missing leaderboard place to 1; optString gives an
		// empty message rather than null.
		this.mActivityPoints = input.optInt(ACTIVITY_POINTS, 0);
		this.mActivityPointsThisMonth = input.optInt(ACTIVITY_POINTS_THIS_MONTH, 0);
		this.mLeaderboardPlace = input.optInt(LEADERBOARD_PLACE, 1);
		this.mTwitterStatusMessage = input.optString(TWITTER_STATUS_MESSAGE);
		String urlStr = input.optString(ACTIVITY_URL);
		URL actUrl = null;
		try {
			// A missing activity_url becomes an empty string, which new URL rejects; the exception
			// is logged and mActivityUrl stays null instead of failing the parse.
			actUrl = new URL(urlStr);
		} catch (MalformedURLException e) {
			Log.warning(TAG, "Malformed URL from JSON: %s", urlStr);
		}
		this.mActivityUrl = actUrl;
		this.mPersonalBestMessage = input.optString(PERSONAL_BEST_MESSAGE);
		JSONObject piJson = input.optJSONObject(PROGRAM_INSTANCE);
		if (piJson != null) {
			this.mProgramInstance = new ProgramInstance(piJson);
		} 
		else {
			this.mProgramInstance = null;
		}
		// user is the only required nested object: getJSONObject throws JSONException when it is
		// absent.
		this.mUser = new User(input.getJSONObject(USER));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (this.mTwitterStatusMessage != null) {
			sb.append(mTwitterStatusMessage);
			sb.append(" ");
		}
		if (this.mActivityUrl != null) {
			sb.append(mActivityUrl.toString());
		}
		return sb.toString();
	}
}
