package net.lanlelin.ui.theme.android;

import net.lanlelin.ui.theme.model.GUIObject;

/**
 * A dialog, fragment or widget built from a theme config.
 */
public interface IAndroidUiItem {
	GUIObject getConfig();

	IDialogManager getDlgMgr();

	/** The item this one is shown in; null for a top dialog or fragment. */
	IAndroidUiItem getGuiParent();

	/** The dialog or fragment this item is part of (itself for a dialog or fragment). */
	IAndroidUiFragment getGuiFragment();

	void update();
}
