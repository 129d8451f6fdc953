package net.lanlelin.ui.theme.android;

import android.support.v4.app.FragmentActivity;

import net.lanlelin.ui.theme.model.IActivityCfg;

/**
 * An activity whose dialogs and fragments come from a theme config.
 */
public interface IAndroidUiActivity {
	FragmentActivity asActivity();

	IActivityCfg getConfig();

	IDialogManager getDlgMgr();
}
