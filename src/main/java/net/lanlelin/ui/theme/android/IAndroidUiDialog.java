package net.lanlelin.ui.theme.android;

import net.lanlelin.ui.theme.model.IDialogCfg;

public interface IAndroidUiDialog extends IAndroidUiFragment {
	IDialogCfg getConfig();

	/** Brings a shown dialog up to date. */
	void showDialog();
}
