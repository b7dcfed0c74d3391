/*
 * Debug-level logging helpers that print collections, maps and exercise data through the app Log.
 * dumpMap walks each entry, sending collection values to the unframed private dumpCollection and
 * recursing into nested maps. The public dumpCollection wraps the same item listing in a header
 * with the entry count and a closing rule. compareExerciseMaps pairs each pre-cached exercise with
 * the downloaded one of the same id and logs their sound data side by side.
 */
package com.ralvodor.fitnessflow.utils;

import com.ralvodor.fitnessflow.data.FitnessFlowExercise;
import com.ralvodor.lib.utils.Log;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class DebugUtil {
	private DebugUtil() {}

	public static void dumpCollection(String tag, String label, Collection<?> col) {
		Log.debug(tag, "*****DUMP " + label + " - %d entries DUMP****", col.size());
		dumpCollection(tag, col);
		Log.debug(tag, "**************************");
	}

	public static void dumpMap(String tag, String label, Map<?, ?> map) {
		Log.debug(tag, "DUMP*********** " + label + " - %d entries ***********DUMP", map.size());
		for(Map.Entry<?,?> entry : map.entrySet()) {
			Log.debug(tag, "**KEY: " + entry.getKey().toString());
			Object value = entry.getValue();
			if(value instanceof Collection) {
				dumpCollection(tag, (Collection<?>) value);
			} else if(value instanceof Map) {
				// Nested maps reuse the outer label in their own header and footer.
				dumpMap(tag, label, (Map<?,?>) value);
			} else {
				Log.debug(tag, "***** " + entry.getValue().toString());
			}
		}
		Log.debug(tag, "********************");
	}
	
	private static void dumpCollection(String tag, Collection<?> col) {
		for(Object item : col) {
			Log.debug(tag, "** " + item.toString());
		}
	}
	
	/**
	 * For each field the pre-cached value is logged first and the downloaded one second, under the
	 * same label; missing setup or short-description sounds print as None, and missing sound lists
	 * print as 0.
	 */
	public static void compareExerciseMaps(String tag, Set<FitnessFlowExercise> precached_exercises, Map<Integer,FitnessFlowExercise> downloaded_exercises) {
		FitnessFlowExercise downloaded_ex = null;
		for(FitnessFlowExercise prex : precached_exercises) {
			// Matching is by id through the map key, independent of the set's iteration order.
			downloaded_ex = downloaded_exercises.get(prex.getId());
			
			Log.debug(tag, "**********************************");
			Log.debug(tag, prex.toString());
			Log.debug(tag, "**********************************");
			Log.debug(tag, "Title sound: %s", prex.getTitleSound().getKey());
			Log.debug(tag, "Title sound: %s", downloaded_ex.getTitleSound().getKey());
			
			Log.debug(tag, "Setup sound: %s", prex.getSetupSound() == null ? "None" : prex.getSetupSound().getKey());
			Log.debug(tag, "Setup sound: %s", downloaded_ex.getSetupSound() == null ? "None" : downloaded_ex.getSetupSound().getKey());
						
			Log.debug(tag, "SDesc sound: %s", prex.getShortDescSound() == null ? "None" : prex.getShortDescSound().getKey());
			Log.debug(tag, "SDesc sound: %s", downloaded_ex.getShortDescSound() == null ? "None" : downloaded_ex.getShortDescSound().getKey());
						
			Log.debug(tag, "Motivation sounds: %s", prex.getMotivationSounds() == null ? "0" : prex.getMotivationSounds().size());
			Log.debug(tag, "Motivation sounds: %s", downloaded_ex.getMotivationSounds() == null ? "0" : downloaded_ex.getMotivationSounds().size());
			
			Log.debug(tag, "Tip sounds: %s", prex.getTipSounds() == null ? "0" : prex.getTipSounds().size());
			Log.debug(tag, "Tip sounds: %s", downloaded_ex.getTipSounds() == null ? "0" : downloaded_ex.getTipSounds().size());
			
			Log.debug(tag, "**********************************");
		}
	}
}
