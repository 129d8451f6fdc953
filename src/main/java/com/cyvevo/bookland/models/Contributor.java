package com.cyvevo.bookland.models;

/**
 * A person credited on a book: its name.
 */
public final class Contributor {

	private final String name;

	public Contributor(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
