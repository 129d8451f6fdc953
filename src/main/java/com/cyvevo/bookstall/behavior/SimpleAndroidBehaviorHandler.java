/*
 * Passes the activity and starting content context straight to the base handler and adds no event
 * handling of its own.
 */
package com.cyvevo.bookstall.behavior;

import android.app.Activity;

import com.cyvevo.bookstall.interfaces.ContentContext;

/**
 * Event handling of the SimpleAndroid library look.
 */
public class SimpleAndroidBehaviorHandler extends BaseEventBehaviorHandler {
	public SimpleAndroidBehaviorHandler(Activity activity, ContentContext startedContentContext) {
		super(activity, startedContentContext);
	}
}
