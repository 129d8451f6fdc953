package com.cyvevo.bookstall.fabric;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;

import com.cyvevo.bookstall.LibraryState;
import com.cyvevo.bookstall.Preferences;
import com.cyvevo.bookstall.UiHandler;
import com.cyvevo.bookstall.behavior.BaseEventBehaviorHandler;
import com.cyvevo.bookstall.configs.Config;
import com.cyvevo.bookstall.interfaces.ContentContext;
import com.cyvevo.bookstall.interfaces.TypeViewContent;

/**
 * Builds and runs the views of one library look inside the library activity. create() gives the
 * look the library uses.
 */
public abstract class LibraryAbstractFabric {
	protected final Activity mActivity;
	protected final Preferences mPreferences;
	protected final UiHandler mUiHandler;
	protected final LibraryState mLibraryState;
	protected final LayoutInflater mInflater;
	/** The content context shown now. */
	protected ContentContext mContentContext;

	protected LibraryAbstractFabric(Activity activity, Preferences preferences, UiHandler handler, LibraryState libraryState) {
		mActivity = activity;
		mPreferences = preferences;
		mUiHandler = handler;
		mLibraryState = libraryState;
		mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Registers itself like the worker handlers do, so the UiHandler knows its fabric while
		// the subclass builds its pages. Build the fabric before the worker handlers: the last of
		// the three to register starts the UiHandler's initialization.
		handler.setLibraryFabric(this);
	}

	public static LibraryAbstractFabric create(Activity activity, Preferences preferences, UiHandler handler, LibraryState libraryState) {
		return new SimpleAndroidLibraryFabric(activity, preferences, handler, libraryState);
	}

	public abstract void onPause();

	public abstract void onResume();

	public abstract BaseEventBehaviorHandler getBehaviorHandler();

	public abstract Config getConfig();

	/** Called by the UiHandler once its worker handlers and this fabric are all set. */
	public abstract void endInitialization();

	public abstract ContentContext[] getContentContextSupport();

	public abstract ContentContext getStartedContentContext();

	public abstract void onTypeViewContentChange(TypeViewContent typeViewContent);

	public abstract boolean setSizeAdapter(int size, ContentContext contentContext, boolean invalidate);

	/** action is one of UiHandler.Actions. */
	public abstract void onHandleAction(int action, Bundle data);

	public abstract void onConfigurationChanged(Configuration newConfig);

	public abstract void onQuit();

	/** True when the look used the Back press. */
	public abstract boolean onBackPressed();

	public abstract void onNewIntent(FragmentManager manager, Intent intent);
}
