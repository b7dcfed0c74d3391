/*
 * Holds one shared intent action name for clearing the liked-workouts list cache.
 */
package com.ralvodor.lib.utils;

public class IntentUtil {
	public final static String CLEAR_LIKED_WORKOUTS_LIST_CACHE_INTENT =
		"com.ralvodor.workouts.CLEAR_LIKED_WORKOUTS_LIST_CACHE_INTENT";
}
