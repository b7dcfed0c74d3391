/*
 * Stand-in for the Facebook SDK 3.x AccessTokenSource (com.facebook), which no
 * package registry serves. The app only passes null for it, so it names no source.
 */
package com.facebook;

public enum AccessTokenSource {
}
