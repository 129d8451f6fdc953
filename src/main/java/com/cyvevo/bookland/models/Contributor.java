package com.cyvevo.bookland.models;

/**
 * A person credited on a book: its name and function (author, translator...).
 */
public final class Contributor {

	private final String name;
	private final String function;

	public Contributor(String name, String function) {
		this.name = name;
		this.function = function;
	}

	public String getName() {
		return name;
	}

	public String getFunction() {
		return function;
	}
}
