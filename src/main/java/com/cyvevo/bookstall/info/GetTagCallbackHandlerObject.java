package com.cyvevo.bookstall.info;

import android.os.Handler;

import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;

/**
 * A tag to read for a book. The value comes back in msgCallbackObj, with this object as the obj
 * of message msgWhat sent to handlerCallback.
 */
public class GetTagCallbackHandlerObject {
	public final BookT book;
	public final BookTags tag;
	public final Handler handlerCallback;
	public final int msgWhat;
	public Object msgCallbackObj;

	public GetTagCallbackHandlerObject(BookT book, BookTags tag, Handler handlerCallback, int msgWhat) {
		this.book = book;
		this.tag = tag;
		this.handlerCallback = handlerCallback;
		this.msgWhat = msgWhat;
	}
}
