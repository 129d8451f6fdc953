package com.cyvevo.bookstall.simpleandroid.client;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.BooksRequestClient;

/**
 * One request to the book database service, off the main thread: it binds the service, opens the
 * database, runs doRequest, closes and unbinds. The result is null when the service is not there
 * or the request fails.
 */
public abstract class BooksRequestTask<T> extends AsyncTask<Void, Void, T> {
	protected final Context mContext;
	private final OnBooksRequestTaskListener<T> mListener;
	private BooksRequestClient mClient;

	public BooksRequestTask(Context context, OnBooksRequestTaskListener<T> listener) {
		mContext = context;
		mListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute(this);
		}
		mClient = new BooksRequestClient(mContext);
	}

	@Override
	protected T doInBackground(Void... params) {
		T result = null;
		mClient.prepare();
		try {
			BooksRequest booksRequest = mClient.getBooksRequest();
			if (booksRequest != null) {
				result = doRequest(booksRequest);
			}
		} catch (RemoteException e) {
			result = null;
		} finally {
			mClient.release(mContext);
		}
		return result;
	}

	@Override
	protected void onPostExecute(T result) {
		if (mListener != null) {
			mListener.onPostExecute(this, result);
		}
	}

	protected abstract T doRequest(BooksRequest booksRequest) throws RemoteException;
}
