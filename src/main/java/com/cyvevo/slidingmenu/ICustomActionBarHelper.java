package com.cyvevo.slidingmenu;

/**
 * The custom action bar of the screens with a sliding menu: a layout with an icon and a title.
 */
public interface ICustomActionBarHelper {
    void setCustomView(int layoutResId);

    void setActionbarIcon(int drawableResId);

    void setActionbarTitle(int stringResId);
}
