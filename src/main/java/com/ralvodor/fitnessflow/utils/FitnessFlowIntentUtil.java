/*
 * Maps each command, broadcast and reminder key to an intent action string. Each string is
 * prefixed with the app's package name so the actions don't clash with those of other apps.
 */
package com.ralvodor.fitnessflow.utils;

import android.content.Context;

/* 
 * Utility class with intent actions, keys for passing data back / forth to service
 */
public class FitnessFlowIntentUtil 
{ 
	/**
	 * Keys passed to getStringForIntentKey, which is the only source of their action strings.
	 */
	public enum FitnessFlowIntents {
		ACTION_START_BACKGROUND_DOWNLOAD,
		ACTION_START_FITNESS_FLOWING_COMMAND,
		ACTION_RESET_FITNESS_FLOW_COMMAND,
		ACTION_CLEAR_CACHE_COMMAND,
		ACTION_CHECK_FOR_UPDATES_COMMAND,
		BROADCAST_PREPARE_WORKOUT_FINISHED,
		BROADCAST_NEW_EXERCISE_LOADED,
		BROADCAST_ALL_EXERCISES_LOADED,
		BROADCAST_CONTENT_DOWNLOAD_COMPLETE,
		/**
		 * Seven reminder actions, one per weekday from Sunday to Saturday.
		 */
		ACTION_SHOW_REMINDER_NOTIF_SUN,
		ACTION_SHOW_REMINDER_NOTIF_MON,
		ACTION_SHOW_REMINDER_NOTIF_TUES,
		ACTION_SHOW_REMINDER_NOTIF_WED,
		ACTION_SHOW_REMINDER_NOTIF_THURS,
		ACTION_SHOW_REMINDER_NOTIF_FRI,
		ACTION_SHOW_REMINDER_NOTIF_SAT,
	}
	
	private FitnessFlowIntentUtil() {}
	
	/**
	 * Builds the string as the package name, a dot and a fixed suffix. For example, package "a.b"
	 * with ACTION_CLEAR_CACHE_COMMAND gives "a.b.FitnessFlowService.clearCache".
	 */
	public static String getStringForIntentKey(Context context, FitnessFlowIntents key) {
		String prefix = context.getPackageName() + ".";
		switch (key) {
		case ACTION_START_BACKGROUND_DOWNLOAD:
			return prefix + "FitnessFlowService.startBackgroundDownload";
		case ACTION_START_FITNESS_FLOWING_COMMAND:
			return prefix + "FitnessFlowService.startFitnessFlow";
		case ACTION_RESET_FITNESS_FLOW_COMMAND:
			return prefix + "FitnessFlowService.resetFitnessFlow";
		case ACTION_CLEAR_CACHE_COMMAND:
			return prefix + "FitnessFlowService.clearCache";
		case ACTION_CHECK_FOR_UPDATES_COMMAND:
			return prefix + "FitnessFlowService.checkForUpdates";
		case BROADCAST_PREPARE_WORKOUT_FINISHED:
			return prefix + "broadcast_prepare_workout_finished";
		case BROADCAST_NEW_EXERCISE_LOADED:
			return prefix + "broadcast_new_exercise_loaded";
		case BROADCAST_ALL_EXERCISES_LOADED:
			return prefix + "broadcast_all_exercises_loaded";
        case BROADCAST_CONTENT_DOWNLOAD_COMPLETE:
            return prefix + "broadcast_content_download_complete";
            
		// Reminder actions use the constant's own name as the suffix, e.g.
		// "a.b.ACTION_SHOW_REMINDER_NOTIF_MON", so each weekday gets a distinct action.
		case ACTION_SHOW_REMINDER_NOTIF_SUN:
		case ACTION_SHOW_REMINDER_NOTIF_MON:
		case ACTION_SHOW_REMINDER_NOTIF_TUES:
		case ACTION_SHOW_REMINDER_NOTIF_WED:
		case ACTION_SHOW_REMINDER_NOTIF_THURS:
		case ACTION_SHOW_REMINDER_NOTIF_FRI:
		case ACTION_SHOW_REMINDER_NOTIF_SAT:
			return prefix + key.name();

		// Every current constant has a case above, so this is reached only by a constant added
		// without one, and it then yields an empty string.
		default:
			return "";
		}
	}
}
