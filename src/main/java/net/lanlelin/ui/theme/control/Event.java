package net.lanlelin.ui.theme.control;

/**
 * An action on its way from a widget up to the activity. A listener that handles it marks it
 * processed; one that stops it marks it cancelled.
 */
public class Event {
	public final Action action;
	public boolean cancelled;
	public boolean processed;

	public Event(Action action) {
		this.action = action;
	}
}
