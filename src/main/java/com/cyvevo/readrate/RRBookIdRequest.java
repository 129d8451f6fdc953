package com.cyvevo.readrate;

import android.os.Bundle;

/**
 * Identifies a book to ReadRate by its title, authors ('|' between them), file name, ISBN and
 * stamp ("MD5:" and the hash); the reader hands it to ReadRateActivity as a Bundle.
 */
public class RRBookIdRequest {

	private static final String TITLE = "title";
	private static final String AUTHORS = "authors";
	private static final String FILE = "file";
	private static final String ISBN = "isbn";
	private static final String STAMP = "stamp";

	private final String title;
	private final String authors;
	private final String file;
	private final String isbn;
	private final String stamp;

	public RRBookIdRequest(String title, String authors, String file, String isbn, String stamp) {
		this.title = title;
		this.authors = authors;
		this.file = file;
		this.isbn = isbn;
		this.stamp = stamp;
	}

	public Bundle createBundle() {
		Bundle b = new Bundle();
		b.putString(TITLE, title);
		b.putString(AUTHORS, authors);
		b.putString(FILE, file);
		b.putString(ISBN, isbn);
		b.putString(STAMP, stamp);
		return b;
	}
}
