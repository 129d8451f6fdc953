package com.cyvevo.books.dataholder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.concurrent.CountDownLatch;

/**
 * Holds a binding to the {@link BooksRequest} service. Call prepare() to wait for the
 * connection and open the db, and release() to close the db and unbind the service.
 */
public class BooksRequestClient {

	private BooksRequest mBooksRequest;
	/**
	 * The db is the calling process's, shared with the process's other clients (the library's),
	 * so release() closes it only when prepare() opened it.
	 */
	private boolean mOpened;
	private boolean mBound;

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceDisconnected(ComponentName name) {
			mBooksRequest = null;
			mLatch.countDown();
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			BooksRequest booksRequest = BooksRequest.Stub.asInterface(service);
			if (booksRequest != null) {
				mBooksRequest = booksRequest;
			}
			mLatch.countDown();
		}
	};

	private CountDownLatch mLatch = new CountDownLatch(1);

	public BooksRequestClient(Context context) {
		// bind service
		bind(context);
	}

	/**
	 * Wait until the service is connected, then open the db.
	 */
	public void prepare() {
		try {
			mLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		if (mBooksRequest != null) {
			try {
				RpcErrorState errorState = new RpcErrorState();
				mBooksRequest.openDb(errorState);
				mOpened = errorState.err == 0;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public BooksRequest getBooksRequest() {
		return mBooksRequest;
	}

	/**
	 * Close the db if prepare() opened it, and unbind the service.
	 */
	public void release(Context context) {
		if (mBooksRequest != null && mOpened) {
			try {
				RpcErrorState errorState = new RpcErrorState();
				mBooksRequest.closeDb(errorState);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		unbind(context);
		mLatch.countDown();
	}

	private void bind(Context context) {
		Intent wrapper = new Intent(context, ReaderDataService.class);
		wrapper.setAction(ReaderDataService.ACTION_BIND_BOOK_REQUEST);
		context.bindService(wrapper, mConnection, Context.BIND_AUTO_CREATE);
		mBound = true;
	}

	private void unbind(Context context) {
		if (mBound) {
			mBound = false;
			context.unbindService(mConnection);
		}
		mBooksRequest = null;
	}

}
