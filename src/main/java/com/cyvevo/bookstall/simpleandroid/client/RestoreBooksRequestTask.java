package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.IScanInfoClient;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookstall.simpleandroid.settings.dialog.ImportDataDialogFragment;

import java.io.File;

/**
 * Restores the reading data from a backup file: a running scan is stopped first (when the
 * scanner is connected), then the file chosen in the import dialog (its folder and name in the
 * input data) is read into the database. The caller relaunches the scan afterwards.
 */
public class RestoreBooksRequestTask extends BooksRequestTask<Boolean> {
	private final IScanInfoClient mScanInfoClient;
	private final Bundle mInputData;

	public RestoreBooksRequestTask(Context context, OnBooksRequestTaskListener<Boolean> listener,
			IScanInfoClient scanInfoClient, Bundle inputData) {
		super(context, listener);
		mScanInfoClient = scanInfoClient;
		mInputData = inputData;
	}

	@Override
	protected Boolean doRequest(BooksRequest booksRequest) throws RemoteException {
		File file = ImportDataDialogFragment.getSelectedFile(mInputData);
		if (file == null)
			return false;
		if (mScanInfoClient != null && mScanInfoClient.isScannerWork())
			mScanInfoClient.stopScan();
		RpcErrorState errState = new RpcErrorState();
		boolean result = booksRequest.importBooks(file.getAbsolutePath(), true, errState);
		return result && errState.err == 0;
	}
}
