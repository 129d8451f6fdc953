package com.cyvevo.bookland.mvc.controller.fragment;

import android.support.v4.app.FragmentManager;

/**
 * provides possibility to modify standart backPressed behaviour
 */
public interface OnBackPressable {
	/**
	 * Called on back key pressed.
	 * @param fraManager fragment manager to work with
	 * @return true if the back press was handled
	 */
	public boolean onBackPressed(FragmentManager fraManager);
}
