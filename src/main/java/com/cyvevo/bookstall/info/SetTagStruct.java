package com.cyvevo.bookstall.info;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;

/**
 * A tag value to write for a book; a null value resets the tag.
 */
public class SetTagStruct {
	public final BookTags bookTag;
	public final BookT book;
	public final String value;

	public SetTagStruct(BookTags bookTag, BookT book, String value) {
		this.bookTag = bookTag;
		this.book = book;
		this.value = value;
	}
}
