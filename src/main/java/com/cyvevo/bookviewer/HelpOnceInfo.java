package com.cyvevo.bookviewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.cyvevo.books.GlobalUtils;

/**
 * A hint shown the first time something is used and never again. help_id is the hint's string
 * resource; whether it was shown is kept in the shared preferences.
 */
public final class HelpOnceInfo {
	private static final SparseArray<HelpOnceInfo> infos = new SparseArray<HelpOnceInfo>();

	public final int help_id;

	private HelpOnceInfo(int help_id) {
		this.help_id = help_id;
	}

	/** The hint of help_id; null for 0. */
	public static synchronized HelpOnceInfo getHelpInfo(int help_id) {
		if (help_id == 0)
			return null;
		HelpOnceInfo info = infos.get(help_id);
		if (info == null) {
			info = new HelpOnceInfo(help_id);
			infos.put(help_id, info);
		}
		return info;
	}

	private String prefKey() {
		return "help_once." + GlobalUtils.getApplication().getResources().getResourceEntryName(help_id);
	}

	public boolean isShown() {
		return GlobalUtils.getSharedPreference().getBoolean(prefKey(), false);
	}

	/** Shows the hint over act and marks it shown. */
	public void show(Activity act) {
		if (act == null || act.isFinishing() || isShown())
			return;
		SharedPreferences prefs = GlobalUtils.getSharedPreference();
		prefs.edit().putBoolean(prefKey(), true).commit();
		new AlertDialog.Builder(act)
				.setMessage(help_id)
				.setPositiveButton(android.R.string.ok, null)
				.create()
				.show();
	}
}
