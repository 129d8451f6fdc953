package com.cyvevo.bookland.models;

import java.util.Locale;

/**
 * A content language, given by its ISO code; shown by its own name.
 */
public final class Language {

	private final String code;

	public Language(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public String getNativeName() {
		Locale locale = new Locale(code);
		String name = locale.getDisplayLanguage(locale);
		return name == null || name.length() == 0 ? code : name;
	}
}
