/*
 * Stand-in for the Facebook SDK 3.x Settings (com.facebook), which no package
 * registry serves. The stand-in SDK makes no requests and keeps no cache, so
 * turning on a logging behaviour changes nothing.
 */
package com.facebook;

public final class Settings {

	private Settings() {
	}

	public static void addLoggingBehavior(LoggingBehavior behavior) {
	}
}
