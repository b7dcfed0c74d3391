package com.ralvodor.lib.models.social;

import com.ralvodor.lib.models.User;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

public class FollowableUser extends User {
	// define the possible follow states for the user
	public static enum FollowState {
		FOLLOWING,
		NOT_FOLLOWING,
		LOADING,
		NOT_FOLLOWABLE, // the user can't be followed
	}
	
	// current state of the user - user following, not following, etc
	private final AtomicReference<FollowState> mState = new AtomicReference<FollowState>(FollowState.NOT_FOLLOWING); 
	
	protected FollowableUser(User u) {
		super(u);
	}
	
	/**
	 * Each user starts in the state given by the caller, for example a list's shared default.
	 */
	public FollowableUser(final JSONObject json, FollowState defaultFollowState) {
		super(json);
		mState.set(defaultFollowState);
	}
	
	public FollowState getFollowState() {
		return mState.get();
	}
	
	public void setFollowState(FollowState fs) {
		mState.set(fs);
	}
}
