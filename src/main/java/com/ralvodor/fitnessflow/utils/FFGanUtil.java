package com.ralvodor.fitnessflow.utils;

/** class storing Google Analytics categories and actions used across the app */
public class FFGanUtil {

	// category label/key names
	
	/** category used for auditing exception events */
	public static final String FITNESS_FLOW_ACTIVITY_ERROR_CATEGORY = "activity_errors";
	
	/** category when a YouTube error occurs, full-screen or otherwise */
	public static final String FF_YOU_TUBE_ERROR_CATEGORY = "you_tube_errors";

	/** category used for auditing service errors */
	public static final String FITNESS_FLOW_SERVICE_ERROR_CATEGORY = "service_errors";
	
	/** category used to audit other errors in the system */
	public static final String FITNESS_FLOW_OTHER_ERROR_CATEGORY = "other_errors";
	
	/** category used for auditing prompts to visit google marketplace */
	public static final String FF_MARKETPLACE_PROMPT_CATEGORY = "marketplace_prompt";

	/** major category used for overall usage of the app */
	public static final String FITNESS_FLOW_CATEGORY = "fitness_flow";
	
	/**
	 * These strings are sent as analytics event categories, so renaming one starts a new category
	 * in reports.
	 */
	public static final String FF_SETTINGS_CATEGORY = "settings";
	
	public static final String FF_UPSELL_CATEGORY = "upsell";
	
	/**
	 * Category for Google Play licensing check events.
	 */
	public static final String FITNESS_FLOW_LICENSING_CATEGORY = "play_licensing";
	
}
