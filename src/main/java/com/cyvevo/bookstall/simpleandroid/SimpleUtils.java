package com.cyvevo.bookstall.simpleandroid;

import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookstall.R;
import com.cyvevo.bookstall.dialog.SyncProgressDialog;

public class SimpleUtils {

	/**
	 * Shows the sync menu item as syncing (disabled, turning icon) or idle; an idle item closes
	 * the sync progress dialog. A null item is ignored.
	 */
	public static void updateSyncItem(boolean syncNow, MenuItem syncItem, SherlockFragmentActivity activity, FragmentManager fm) {
		if (syncItem == null || activity == null) {
			return;
		}
		syncItem.setEnabled(!syncNow);
		if (syncNow) {
			AnimationDrawable ic = (AnimationDrawable) activity.getResources().getDrawable(R.drawable.sa_ic_menu_sync_progress);
			syncItem.setIcon(ic);
			ic.start();
		} else {
			syncItem.setIcon(R.drawable.sa_ic_menu_sync_off);
			if (fm != null) {
				SyncProgressDialog d = (SyncProgressDialog) fm.findFragmentByTag("sync_progress_dialog");
				if (d != null) {
					d.dismiss();
				}
			}
		}
	}
}
