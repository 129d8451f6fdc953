/*
 * Declares the services that the theme kit's dialogs, fragments and widgets reach through
 * getDlgMgr: JEXL parsing, sizes, translations, config lookup, making and showing dialogs and
 * widgets, and lifecycle notices. Utils evaluates conditions and '=' texts with the engine and
 * context from here. A re-created AndroidFragment looks up its config by its tag through
 * getFragmentConfig.
 */
package net.lanlelin.ui.theme.android;

import android.app.Activity;

import net.lanlelin.ui.theme.android.widget.AndroidWidget;
import net.lanlelin.ui.theme.control.Action;
import net.lanlelin.ui.theme.control.Event;
import net.lanlelin.ui.theme.model.GUIObject;
import net.lanlelin.ui.theme.model.IDialogCfg;
import net.lanlelin.ui.theme.model.IFragmentCfg;
import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IWidget;

import org.apache.commons.jexl2.JexlContext;
import org.apache.commons.jexl2.JexlEngine;

/**
 * Makes, shows and closes the dialogs and widgets of an activity, and passes their actions on.
 */
public interface IDialogManager {
	Activity getActivity();

	IAndroidUiActivity getUiActivity();

	/**
	 * Paired with getParserContext: Utils builds an expression with this engine and evaluates it
	 * against that context.
	 */
	JexlEngine getParserEngine();

	JexlContext getParserContext();

	boolean isDraggingDialog(IAndroidUiDialog dlg);

	void stopDraggingDialog();

	Event fireAction(Action act, IAndroidUiItem item);

	IPropertyInfo resolveAppsProperty(String name, IAndroidUiItem item);

	int getCellSize();

	int getIconSize();

	int getIconMarg();

	int calcWidgetSize(int cells, boolean normalized);

	/**
	 * The last fallback of Utils.getText, used when the theme has no text of that name.
	 */
	String getTranslation(String expr);

	String getTranslationRaw(String expr);

	IFragmentCfg getFragmentConfig(String name);

	IDialogCfg getDialogConfig(String name);

	IAndroidUiDialog makeDialog(IDialogCfg dlgCfg);

	IAndroidUiDialog showDialog(IDialogCfg dlgCfg);

	AndroidWidget makeWidget(IAndroidUiParent parent, IWidget wgCfg);

	IAndroidUiItem getUiItemOf(GUIObject cfg);

	IAndroidUiItem getUiItemOf(String cfgName);

	boolean isDialogShown(IDialogCfg dlgCfg);

	void closeDialog(IDialogCfg dlgCfg);

	void updateAll();

	void onDialogAttach(IAndroidUiDialog dlg);

	void onDialogStart(IAndroidUiDialog dlg);

	void onDialogStop(IAndroidUiDialog dlg);

	void onUiItemDetach(IAndroidUiItem uiItem);

	void showToast(String text);
}
