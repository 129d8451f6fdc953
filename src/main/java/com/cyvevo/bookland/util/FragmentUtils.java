package com.cyvevo.bookland.util;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

/**
 * Fragment helpers.
 */
public class FragmentUtils {

	/**
	 * Shows the dialog in place of one with the same tag; allows state loss, so a dialog asked for
	 * after the activity saved its state does not throw.
	 */
	public static void showDialogSafely(FragmentActivity activity, DialogFragment dialog, String tag) {
		if (activity == null || activity.isFinishing()) {
			return;
		}
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		android.support.v4.app.Fragment previous = activity.getSupportFragmentManager().findFragmentByTag(tag);
		if (previous != null) {
			ft.remove(previous);
		}
		ft.add(dialog, tag);
		ft.commitAllowingStateLoss();
	}
}
