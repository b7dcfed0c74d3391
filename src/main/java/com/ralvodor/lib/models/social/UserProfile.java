/*
 * Parses a user profile JSON string into the viewing user, follower and following lists, follower
 * counts, optional profile statistics and a recent-updates list, and exposes them through getters.
 * setDataFromJson does all the parsing and swallows JSON and parse errors after logging them, so
 * callers check hasData before trusting the fields. The viewing-user getters guard against a null
 * viewing user left by a failed parse.
 */
package com.ralvodor.lib.models.social;

import com.ralvodor.lib.models.abs.SerializableJsonObject;
import com.ralvodor.lib.utils.Log;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains and represents the JSON results for a user profile.
 *
 */
public class UserProfile extends SerializableJsonObject {
	//	{
	//	  "user_profile": {
	//		"viewing_user": {
	//	           	"user": {user_object},
	//		      	"viewer_can_edit": true,
	//	           	"viewer_can_follow": true,  // whether the viewing user can follow this profile or not
	//	           	"viewer_is_following": true // whether the viewing user is currently following this profile or not
	//			},
	//
	//		"followers": { // a list of the users who are following this user
	//			"viewing_users": [viewing_user_object, ...],
	//			"has_more": [true, false]
	//		},
	//
	//		"following": {  // a list of the users this user is following
	//			"viewing_users": [viewing_user_object, ...],
	//			"has_more": [true, false]
	//		},
	//
	//		"num_followers": 10,
	//
	//		"num_following": 10,
	//
	//       "profile_properties": {
	//            "workouts_count": 100,
	//            "programs_count": 25,
	//            "points_count": 2500,
	//            "top_workouts_count": 100,
	//            "liked_workouts_count": 50,
	//            "created_workouts_count": 13
	//        }

	//		"recent_updates": {  
	//			"updates": [update_object, ...],
	//			"has_more": [true, false]
	//		},
	//
	//	  }
	//	}

	private static final String TAG = UserProfile.class.getSimpleName();
	public static final String ROOT_JSON_TAG = "user_profile";

	// JSON tags to retrieve values
	private static final String VIEWING_USER = "viewing_user";
	private static final String FOLLOWERS = "followers";
	private static final String FOLLOWING = "following";
	private static final String NUM_FOLLOWERS = "num_followers";
	private static final String NUM_FOLLOWING = "num_following";
	private static final String PROFILE_PROPERTIES = "profile_properties";
	private static final String WORKOUTS_COUNT = "workouts_count";
	private static final String PROGRAMS_COUNT = "programs_count";
	private static final String POINTS_COUNT = "points_count";
	private static final String TOP_WORKOUTS_COUNT = "top_workouts_count";
	private static final String LIKED_WORKOUTS_COUNT = "liked_workouts_count";
	private static final String CREATED_WORKOUTS_COUNT = "created_workouts_count";


	private int mNumWorkouts;
	private int mNumPrograms;
	private int mNumPoints;
	private int mNumFollowing;
	private int mNumFollowers;
	private int mNumTopWorkouts;
	private int mNumLikedWorkouts;
	private int mNumCreatedWorkouts;

	private ViewingUser mViewingUser;

	private ViewingUserList mFollowersList;
	private ViewingUserList mFollowingList;
	private RecentUpdatesList mRecentUpdates;

	/**
	 * Set only as the final step of a parse that reached the end without an exception.
	 */
	private boolean mHasData;

	public UserProfile() { }

	public UserProfile(String json) throws JSONException {
		super(json);
	}

	@Override
	protected void setDataFromJson(String json) {
		// set member variables
		try {
			JSONObject combined = new JSONObject(json);
			// Every read below comes from inside the user_profile member; viewing_user,
			// num_followers, num_following, followers and following are required, and a missing
			// one throws JSONException.
			JSONObject userData = combined.getJSONObject(ROOT_JSON_TAG);

			// Fields are assigned one by one, so a failure part way leaves the earlier ones set,
			// for example a parsed viewing user beside null lists, while mHasData stays false.
			mViewingUser = new ViewingUser(userData.getJSONObject(VIEWING_USER));

			mNumFollowers = userData.getInt(NUM_FOLLOWERS);
			mNumFollowing = userData.getInt(NUM_FOLLOWING);

			mFollowersList=new ViewingUserList(userData.getJSONObject(FOLLOWERS));
			mFollowingList=new ViewingUserList(userData.getJSONObject(FOLLOWING));

			// profile_properties is optional: when it is absent all six statistics are zero, and
			// when it is present each missing count also reads as zero through optInt.
			JSONObject userStats = userData.optJSONObject(PROFILE_PROPERTIES);
			if (userStats!=null) {
				mNumWorkouts = userStats.optInt(WORKOUTS_COUNT);
				mNumPrograms = userStats.optInt(PROGRAMS_COUNT);
				mNumPoints = userStats.optInt(POINTS_COUNT);

				mNumTopWorkouts = userStats.optInt(TOP_WORKOUTS_COUNT);
				mNumLikedWorkouts = userStats.optInt(LIKED_WORKOUTS_COUNT);
				mNumCreatedWorkouts = userStats.optInt(CREATED_WORKOUTS_COUNT);	
			}
			else {
				mNumWorkouts = 0;
				mNumPrograms = 0;
				mNumPoints = 0;

				mNumTopWorkouts = 0;
				mNumLikedWorkouts = 0;
				mNumCreatedWorkouts = 0;	
			}


			// The whole user_profile object is passed because RecentUpdatesList looks up the
			// recent_updates member itself and requires it along with its updates and has_more.
			mRecentUpdates=new RecentUpdatesList(userData);

			mHasData = true; 

		} catch (JSONException je) {
			// Both catches only log, so the exception never reaches the caller, whose only sign of
			// failure is hasData returning false.
			Log.error(TAG, "JSONException: %s", je.getMessage());
			je.printStackTrace();
		} catch (ParseException pe) {
			Log.error(TAG, "JSONException: %s", pe.getMessage());
			pe.printStackTrace();
		}
	}

	public int getNumWorkouts() {
		return mNumWorkouts;
	}

	public int getNumPrograms() {
		return mNumPrograms;
	}

	public int getNumPoints() {
		return mNumPoints;
	}

	public int getNumFollowing() {
		return mNumFollowing;
	}

	public int getNumFollowers() {
		return mNumFollowers;
	}

	public int getNumTopWorkouts() {
		return mNumTopWorkouts;
	}
	public int getNumLikedWorkouts() {
		return mNumLikedWorkouts;
	}
	public int getNumCreatedWorkouts() {
		return mNumCreatedWorkouts;
	}

	public ViewingUser getViewingUser() {
		return mViewingUser;
	}

	/**
	 * Returns null when no viewing user was parsed, instead of throwing.
	 */
	public String getViewingUserLoginSlug() {
		return mViewingUser == null ? null : mViewingUser.mLoginSlug;
	}

	public String getViewingUserFirstName() {
		return mViewingUser == null ? null : mViewingUser.mFirstName;
	}

	/**
	 * False when no viewing user was parsed.
	 */
	public boolean viewingUserCanEdit() {
		return mViewingUser == null ? false : mViewingUser.viewerCanEdit();
	}

	public ViewingUserList getFollowingList() {
		return mFollowingList;
	}

	public ViewingUserList getFollowersList() {
		return mFollowersList;
	}

	public RecentUpdatesList getRecentUpdatesList() {
		return mRecentUpdates;
	}

	@Override
	public boolean hasData() {
		return mHasData;
	}
}
