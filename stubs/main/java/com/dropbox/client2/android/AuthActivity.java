/*
 * Part of the replacement of the Dropbox v1 Android SDK (com.dropbox.client2), which no registry
 * serves: a plain stand-in of the Dropbox sign-in screen. It signs in at once, leaving in result
 * a new access token for the app key it was started with, and finishes.
 */
package com.dropbox.client2.android;

import java.util.UUID;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AuthActivity extends Activity {

	public static final String EXTRA_CONSUMER_KEY = "CONSUMER_KEY";
	public static final String EXTRA_ACCESS_TOKEN = "ACCESS_TOKEN";

	/** The outcome of the last sign-in, read by AndroidAuthSession; null until one ends. */
	public static Intent result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent signedIn = new Intent();
		signedIn.putExtra(EXTRA_CONSUMER_KEY, getIntent().getStringExtra(EXTRA_CONSUMER_KEY));
		signedIn.putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString());
		result = signedIn;
		finish();
	}
}
