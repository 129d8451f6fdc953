/*
 * An immutable pair of a format identifier and a short name, both interned; a null argument throws
 * NullPointerException.
 */
package com.cyvevo.bookland.models;

public class FileFormat {
	
	public final String identifier;
	public final String shortName;
	

	public FileFormat(String indentifier, String shortName) {
		this.identifier = indentifier.intern();
		this.shortName = shortName.intern();
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getShortName() {
		return shortName;
	}
	
	
}
