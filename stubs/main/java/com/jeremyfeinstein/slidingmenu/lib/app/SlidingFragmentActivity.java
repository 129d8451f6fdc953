/*
 * Small working replacement of SlidingFragmentActivity from the SlidingMenu library
 * (com.jeremyfeinstein.slidingmenu.lib.app), which no registry serves, on ActionBarSherlock's
 * SherlockFragmentActivity as the app's screens use its action bar. The activity's content view
 * becomes the content of a SlidingMenu whose menu is the behind content view; Back hides the menu
 * while it shows.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu mSlidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSlidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		attachSlidingMenu();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		attachSlidingMenu();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		super.setContentView(view, params);
		attachSlidingMenu();
	}

	@Override
	protected void onStart() {
		// Fragments committed in onCreate go into views of the menu or the content, so both must
		// be in the window before the fragments are started.
		attachSlidingMenu();
		super.onStart();
	}

	/** Moves what the window's content holds into the sliding menu's content, in its place. */
	private void attachSlidingMenu() {
		ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
		if (content == null || mSlidingMenu.getParent() == content) {
			return;
		}
		FrameLayout above = new FrameLayout(this);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			content.removeViewAt(0);
			above.addView(child, params);
		}
		if (mSlidingMenu.getParent() != null) {
			((ViewGroup) mSlidingMenu.getParent()).removeView(mSlidingMenu);
		}
		mSlidingMenu.setContent(above);
		content.addView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** The view that lies behind the content. */
	public void setBehindContentView(View view) {
		mSlidingMenu.setMenu(view);
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void toggle() {
		mSlidingMenu.toggle();
	}

	public void showContent() {
		mSlidingMenu.showContent();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
			showContent();
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
}
