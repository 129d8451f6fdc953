package com.cyvevo.bookstall.info;

import android.os.Handler;
import android.os.Message;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookstall.RequestBooksHandler;

/**
 * Changes of one book, handed to the request thread: tags, the favorite flag, a deleted file.
 */
public class SingleBookUpdater {
	private final RequestBooksHandler mRequestBooksHandler;

	public SingleBookUpdater(Handler uiHandler, RequestBooksHandler requestBooksHandler) {
		mRequestBooksHandler = requestBooksHandler;
	}

	public void setTag(BookT book, BookTags tag, String value) {
		Message.obtain(mRequestBooksHandler, RequestBooksHandler.MSG_SINGLEBOOK_SET_TAG,
				new SetTagStruct(tag, book, value)).sendToTarget();
	}

	public void setBookFavorite(BookT book, boolean favorite) {
		setTag(book, BookTags.TAG_IS_FAVORITE, Boolean.toString(favorite));
	}

	/**
	 * Tells the book database that the file at path is gone.
	 */
	public void fileWasDeleted(String path) {
		Message.obtain(mRequestBooksHandler, RequestBooksHandler.MSG_SINGLEBOOK_FILE_WAS_DELETED, path).sendToTarget();
	}
}
