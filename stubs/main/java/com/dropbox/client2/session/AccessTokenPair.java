/*
 * Part of the replacement of the Dropbox v1 Android SDK (com.dropbox.client2), which no registry
 * serves: an OAuth 1 access token and its secret.
 */
package com.dropbox.client2.session;

public class AccessTokenPair {

	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
