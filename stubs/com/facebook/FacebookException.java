/*
 * Stand-in for the Facebook SDK 3.x FacebookException (com.facebook), which no
 * package registry serves. The stand-in SDK never fails, so it never throws or
 * reports one; the type is here for the listeners that receive it.
 */
package com.facebook;

public class FacebookException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
