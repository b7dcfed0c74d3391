package com.ralvodor.lib.models.social;

import com.ralvodor.lib.models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewingUser extends FollowableUser {
	/*
	{
	"viewer_can_edit": [true, false],
	"viewer_can_follow": [true, false],
	"viewer_is_following": [true, false],
	"user": {
			 user_object
			}
	}
	 */
	private static final String VIEWER_CAN_EDIT = "viewer_can_edit";
	private static final String VIEWER_CAN_FOLLOW= "viewer_can_follow";
	private static final String VIEWER_IS_FOLLOWING = "viewer_is_following";
	
	private boolean mViewerCanEdit;
	private boolean mViewerCanFollow;
	private boolean mViewerFollowing;
	
	// set all default values to false, not following this user as yet
	private ViewingUser(User u) {
		super(u);
		mViewerCanEdit = false;
		mViewerCanFollow = false;
		mViewerFollowing = false;
	}

	public ViewingUser(final JSONObject json) throws JSONException {
		// The nested user object is required, and a missing one throws JSONException. Each viewer
		// flag defaults to false when absent.
		super(json.getJSONObject("user"), FollowState.NOT_FOLLOWING);
		mViewerCanEdit = json.optBoolean(VIEWER_CAN_EDIT);
		mViewerCanFollow = json.optBoolean(VIEWER_CAN_FOLLOW);
		mViewerFollowing = json.optBoolean(VIEWER_IS_FOLLOWING);
		
		// update follow state of the viewing user depending on whether they can follow/unfollow/etc
		if (mViewerFollowing) {
			setFollowState(FollowState.FOLLOWING);
		}
		else if (mViewerCanFollow) {
			setFollowState(FollowState.NOT_FOLLOWING);
		}
		else {
			setFollowState(FollowState.NOT_FOLLOWABLE);
		}
	}
	
	public static ViewingUser createFromUser(User u) {
		return new ViewingUser(u);
	}

	public boolean viewerIsFollowing() {
		return mViewerFollowing;
	}
	
	public boolean viewerCanEdit() {
		return mViewerCanEdit;
	}
	
	public boolean viewerCanFollow() {
		return mViewerCanFollow;
	}
}
