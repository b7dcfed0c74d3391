package com.ralvodor.lib.models.iface;

import android.app.Activity;

/**
 * Supplies per-object urls and gan labels so one like/unlike flow serves any object. getGanAction
 * is shared by both categories.
 */
public interface LikableObject {
	
	/** the full url to the object to use when doing a like */
	String getLikeObjectUrl();
	
	/** the full url to use when doing an unlike */
	String getUnlikeObjectUrl();
	
	/** the full url to use when getting the like status of the object */
	String getLikeObjectStatusUrl();
	
	/** The gan category to use when registering a "like" for this object */
	String getLikeGanCategory();
	
	/** The gan category to use when registering a "unlike" for this object */
	String getUnlikeGanCategory();
	
	/** The gan action label to use when registering a like or unlike for this object */
	String getGanAction();
	
	/** Can be used to handle any thing after the like / unlike operation has returned from the server */
	void handlePostLikeUnlike(Activity ctx);

}
