package com.cyvevo.bookstall.info;

import android.os.Handler;

import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookstall.interfaces.ContentContext;

/**
 * A cover wanted for a book: for a list position (position >= 0), for a handler (toHandler) or for
 * a launcher shortcut (createShortcut).
 */
public class ObtainThumbnail {
	public final ContentContext contentContext;
	public final boolean addToCache;
	public BookT book;
	public int position = -1;
	public CoverSizes coverSizes;
	public Handler toHandler;
	public int toHandlerWhat;
	public CreateShortcut createShortcut;

	public ObtainThumbnail(ContentContext contentContext, boolean addToCache) {
		this.contentContext = contentContext;
		this.addToCache = addToCache;
	}
}
