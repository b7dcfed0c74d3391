/*
 * Stand-in for the Facebook SDK 3.x LoggingBehavior (com.facebook), which no
 * package registry serves. Only the behaviours the app turns on; the stand-in SDK
 * makes no requests, so it has nothing to log for them.
 */
package com.facebook;

public enum LoggingBehavior {
	REQUESTS,
	CACHE,
	INCLUDE_RAW_RESPONSES
}
