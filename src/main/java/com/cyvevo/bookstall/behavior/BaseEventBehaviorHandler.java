package com.cyvevo.bookstall.behavior;

import android.app.Activity;

import com.cyvevo.bookstall.interfaces.ContentContext;

/**
 * Event handling of one library look, for the activity and the content context it starts with.
 */
public abstract class BaseEventBehaviorHandler {
	protected final Activity mActivity;
	protected final ContentContext mStartedContentContext;

	protected BaseEventBehaviorHandler(Activity activity, ContentContext startedContentContext) {
		mActivity = activity;
		mStartedContentContext = startedContentContext;
	}
}
