package net.lanlelin.ui.theme.android;

import android.support.v4.app.Fragment;

import net.lanlelin.ui.theme.model.ITopObjectCfg;

/**
 * A dialog or fragment of the theme kit.
 */
public interface IAndroidUiFragment extends IAndroidUiParent {
	Fragment asFragment();

	ITopObjectCfg getConfig();

	void close();

	/** True when the item consumed the back key. */
	boolean interceptBackPressed();

	/** True from the commit that adds the fragment until it is removed. */
	boolean isUiAdded();

	void setUiAdded(boolean added);
}
