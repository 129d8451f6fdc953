package com.cyvevo.bookstall.info;

import android.graphics.Bitmap;
import android.os.Handler;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.LibraryState;

/**
 * A launcher shortcut to make for a book. The handler, when given, gets msgHandlerResultShortcut
 * once the cover is known; icon is the launcher icon, or null for the app's own.
 */
public class CreateShortcut {
	public final BookT book;
	public final Handler handler;
	public final int msgHandlerResultShortcut;
	public final LibraryState libraryState;
	public final Bitmap icon;

	public CreateShortcut(BookT book, Handler handler, int msgHandlerResultShortcut, LibraryState libraryState) {
		this.book = book;
		this.handler = handler;
		this.msgHandlerResultShortcut = msgHandlerResultShortcut;
		this.libraryState = libraryState;
		this.icon = null;
	}

	public CreateShortcut(CreateShortcut other, Bitmap icon) {
		this.book = other.book;
		this.handler = other.handler;
		this.msgHandlerResultShortcut = other.msgHandlerResultShortcut;
		this.libraryState = other.libraryState;
		this.icon = icon;
	}
}
