package net.lanlelin.ui.theme.control;

/**
 * A command fired by a widget. The command string is interned, so it can be compared by reference
 * with constant names.
 */
public class Action {
	private final String command;

	public Action(String command) {
		this.command = command == null ? "" : command.trim().intern();
	}

	public String getActionCommand() {
		return command;
	}

	@Override
	public String toString() {
		return command;
	}
}
