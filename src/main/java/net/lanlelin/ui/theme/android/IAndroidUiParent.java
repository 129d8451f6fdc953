package net.lanlelin.ui.theme.android;

/**
 * An item that shows widgets.
 */
public interface IAndroidUiParent extends IAndroidUiItem {
}
