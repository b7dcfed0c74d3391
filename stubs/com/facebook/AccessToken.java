/*
 * Stand-in for the Facebook SDK 3.x AccessToken (com.facebook), which no package
 * registry serves. It keeps nothing: the stand-in Session opens with any token
 * without checking it, and nothing is sent anywhere.
 */
package com.facebook;

import java.util.Date;
import java.util.List;

public final class AccessToken {

	private AccessToken() {
	}

	/** Nothing is kept: the stand-in never sends, refreshes or checks a token. */
	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		return new AccessToken();
	}
}
