package com.ralvodor.lib.net;

/**
 * A variant of Exception which is thrown when we know that the user makes a request for a resource which they
 * are no longer authorized to access (e.g. once a login session expires).  The user must login again to
 * be authorized to access the resource.
 */
public class UserNotLoggedInException extends Exception {
	/**
	 * Fixed so serialized instances stay compatible when the class changes.
	 */
	private static final long serialVersionUID = -27124770295028119L;

	public UserNotLoggedInException(String msg) {
		super(msg);
	}
}
