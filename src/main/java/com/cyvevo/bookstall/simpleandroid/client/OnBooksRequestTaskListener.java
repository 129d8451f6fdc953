package com.cyvevo.bookstall.simpleandroid.client;

/**
 * Hears a BooksRequestTask start (on the main thread, before it binds) and end, with its result.
 */
public interface OnBooksRequestTaskListener<T> {
	void onPreExecute(BooksRequestTask<T> task);

	void onPostExecute(BooksRequestTask<T> task, T result);
}
