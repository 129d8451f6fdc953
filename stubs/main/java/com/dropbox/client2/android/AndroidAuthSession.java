/*
 * Part of the replacement of the Dropbox v1 Android SDK (com.dropbox.client2), which no registry
 * serves: the session that holds the access token. It is linked while it holds one; the sign-in
 * is the AuthActivity stand-in.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {

	private final AppKeyPair mAppKeyPair;
	private String mOAuth2AccessToken;
	private AccessTokenPair mAccessTokenPair;

	public AndroidAuthSession(AppKeyPair appKeyPair) {
		mAppKeyPair = appKeyPair;
	}

	/** Starts the sign-in screen; authenticationSuccessful tells its outcome afterwards. */
	public void startOAuth2Authentication(Context context) {
		AuthActivity.result = null;
		Intent intent = new Intent(context, AuthActivity.class);
		intent.putExtra(AuthActivity.EXTRA_CONSUMER_KEY, mAppKeyPair.key);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/** Whether the last sign-in for this app key ended with an access token. */
	public boolean authenticationSuccessful() {
		Intent result = AuthActivity.result;
		return result != null && result.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN) != null
				&& mAppKeyPair.key.equals(result.getStringExtra(AuthActivity.EXTRA_CONSUMER_KEY));
	}

	/** Takes the access token of the sign-in, which links this session. */
	public void finishAuthentication() throws IllegalStateException {
		if (!authenticationSuccessful()) {
			throw new IllegalStateException("The sign-in did not end with an access token");
		}
		setOAuth2AccessToken(AuthActivity.result.getStringExtra(AuthActivity.EXTRA_ACCESS_TOKEN));
	}

	public void setOAuth2AccessToken(String accessToken) {
		mOAuth2AccessToken = accessToken;
		mAccessTokenPair = null;
	}

	public String getOAuth2AccessToken() {
		return mOAuth2AccessToken;
	}

	public void setAccessTokenPair(AccessTokenPair accessTokenPair) {
		mAccessTokenPair = accessTokenPair;
		mOAuth2AccessToken = null;
	}

	public AccessTokenPair getAccessTokenPair() {
		return mAccessTokenPair;
	}

	public boolean isLinked() {
		return mOAuth2AccessToken != null || mAccessTokenPair != null;
	}

	public void unlink() {
		mOAuth2AccessToken = null;
		mAccessTokenPair = null;
	}
}
