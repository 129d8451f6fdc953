package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.RpcErrorState;

/**
 * Writes the reading data of the modified books to the export file given. The result is the
 * database's answer (0 written, 0xFF nothing to back up), or null when the call failed.
 */
public class ExportBooksRequestTask extends BooksRequestTask<Integer> {
	private final String mPath;

	public ExportBooksRequestTask(Context context, OnBooksRequestTaskListener<Integer> listener, String path) {
		super(context, listener);
		mPath = path;
	}

	@Override
	protected Integer doRequest(BooksRequest booksRequest) throws RemoteException {
		RpcErrorState errState = new RpcErrorState();
		int result = booksRequest.exportBooksAllModified(mPath, true, errState);
		return errState.err == 0 ? Integer.valueOf(result) : null;
	}
}
