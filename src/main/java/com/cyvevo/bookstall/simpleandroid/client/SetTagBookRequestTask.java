package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookstall.info.SetTagStruct;

import java.util.List;

/**
 * Writes tags of books to the database, and into the books given. The result is true when every
 * tag was written.
 */
public class SetTagBookRequestTask extends BooksRequestTask<Boolean> {
	private final List<SetTagStruct> mTags;

	public SetTagBookRequestTask(Context context, List<SetTagStruct> tags) {
		super(context, null);
		mTags = tags;
	}

	@Override
	protected Boolean doRequest(BooksRequest booksRequest) throws RemoteException {
		boolean ok = true;
		for (SetTagStruct tag : mTags) {
			tag.book.update(tag.bookTag, tag.value);
			RpcErrorState errState = new RpcErrorState();
			booksRequest.setTag(tag.book.getId(), tag.bookTag.getNativeOrdinal(), tag.value, false, errState);
			ok &= errState.err == 0;
		}
		return ok;
	}
}
