package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.RpcErrorState;

/**
 * Reads an export file back into the database. The result is true when the file was read.
 */
public class ImportBooksRequestTask extends BooksRequestTask<Boolean> {
	private final String mPath;

	public ImportBooksRequestTask(Context context, OnBooksRequestTaskListener<Boolean> listener, String path) {
		super(context, listener);
		mPath = path;
	}

	@Override
	protected Boolean doRequest(BooksRequest booksRequest) throws RemoteException {
		RpcErrorState errState = new RpcErrorState();
		boolean result = booksRequest.importBooks(mPath, true, errState);
		return result && errState.err == 0;
	}
}
