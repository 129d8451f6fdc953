/*
 * Receives each Event; a handler marks it processed or cancelled.
 */
package net.lanlelin.ui.theme.control;

public interface AppsEventListener {
	void onAppsEvent(Event event);
}
