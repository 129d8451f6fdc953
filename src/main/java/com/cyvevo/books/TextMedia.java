/*
 * Stores text as UTF-8 bytes and decodes it back on read. Null text is stored as an empty array,
 * and null data reads back as an empty string.
 */
package com.cyvevo.books;

import java.nio.charset.Charset;

/** Text kept as UTF-8 bytes. */
public class TextMedia extends BaseMedia {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public TextMedia(String name, String mime_type, byte[] data) {
		super(name, mime_type, data);
	}

	public static TextMedia fromString(String name, String mime_type, String text) {
		return new TextMedia(name, mime_type, text == null ? new byte[0] : text.getBytes(UTF8));
	}

	public String getString() {
		return data == null ? "" : new String(data, UTF8);
	}

	public CharSequence toCharSequence() {
		return getString();
	}
}
