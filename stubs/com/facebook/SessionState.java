/*
 * Stand-in for the Facebook SDK 3.x SessionState (com.facebook), which no package
 * registry serves. Only the states the stand-in Session goes through: CREATED,
 * then OPENED once opened (the real SDK also has OPENING, the CLOSED states and
 * token-update states).
 */
package com.facebook;

public enum SessionState {
	CREATED,
	OPENED
}
