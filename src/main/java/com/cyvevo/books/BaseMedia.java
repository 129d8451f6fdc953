package com.cyvevo.books;

/** Bytes of some media with their MIME type and an optional name. */
public class BaseMedia {
	protected final String name;
	protected final String mime_type;
	protected final byte[] data;

	public BaseMedia(String name, String mime_type, byte[] data) {
		this.name = name;
		this.mime_type = mime_type;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public String getMimeType() {
		return mime_type;
	}

	public byte[] getData() {
		return data;
	}
}
