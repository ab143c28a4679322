// Stand-in for the Facebook SDK's access token: the token that the stand-in sign-in screen made.
package com.facebook;

public class AccessToken {
	private static AccessToken current;
	private final String token;

	public AccessToken(String token) {
		this.token = token;
	}

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	/**
	 * Kept only in this static field, unlike the SDK, which also caches the token and announces
	 * the change.
	 */
	public static void setCurrentAccessToken(AccessToken accessToken) {
		current = accessToken;
	}

	public String getToken() {
		return token;
	}
}
