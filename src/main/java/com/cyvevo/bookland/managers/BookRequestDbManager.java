/*
 * Keeps one binding to a remote book database service, opening the database when the service
 * connects and closing it when the last user unbinds. Calls to bind and unbind are counted, so
 * only the first bind starts the binding and only the matching last unbind tears it down. Book
 * file lookups and deleted-file reports go through the same binding and return null or false until
 * onServiceConnected has run. The remote interface and the bound and registered flags are read and
 * written under mBookRequestSync; bindCount is static, so its count is shared by every instance
 * while each instance has its own lock.
 */
package com.cyvevo.bookland.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cyvevo.bookland.util.ApplicationContainer;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.RealBookFile;
import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.RpcErrorState;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.SortFilterState;

import java.io.File;
import java.util.HashMap;

public class BookRequestDbManager {
	private BooksRequest mBookRequest;
	private Object mBookRequestSync = new Object();
	/**
	 * Number of bind calls not yet matched by unbind; never allowed below zero.
	 */
	private static int bindCount = 0;
	/**
	 * Set from the result of bindService and cleared on disconnect or on the final unbind.
	 */
	private boolean binded;
	/** True while a binding registered by bindService has not been released by unbindService. */
	private boolean registered;

	private ServiceConnection mBookRequestConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (mBookRequestSync) {
				// Queries return null or false from here on, but registered stays true, so the
				// next final unbind still releases the binding.
				mBookRequest = null;
				binded = false;
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (mBookRequestSync) {
				// The database is opened as soon as the interface arrives; an error reported in
				// errState is only logged, and a RemoteException is only printed.
				mBookRequest = BooksRequest.Stub.asInterface(service);
				RpcErrorState errState = new RpcErrorState();
				try {
					mBookRequest.openDb(errState);

					OSTLogger.d("Books DB was opened - errState: " + errState);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
	};

	BookRequestDbManager() {
	}

	public void bind() {
		synchronized (mBookRequestSync) {
			// Only the first bind starts the binding: bind, bind gives a count of 2 but one
			// bindService call. A negative count is reset to 0 first.
			if (bindCount <= 0) {
				bindCount = 0;
				// Skips bindService while a binding is already up or the interface is still held.
				if (!binded && mBookRequest == null) {
					Intent intent = new Intent(ApplicationContainer.getContext(), ReaderDataService.class);
					intent.setAction("fr.tea.ebookreader.decitre.books.dataholder.action.BIND_BOOK_REQUEST");
					binded = ApplicationContainer.getContext().bindService(intent, mBookRequestConnection,
							Context.BIND_AUTO_CREATE);
					if (binded)
						registered = true;
				}
			}
			bindCount++;
		}
	}

	public void unbind() {
		synchronized (mBookRequestSync) {
			// Only the unbind that brings the count to 0 acts: from 2, the first unbind leaves 1
			// and does nothing, the second closes the database and releases the binding. Extra
			// unbinds are clamped at 0.
			bindCount--;
			if (bindCount <= 0) {
				bindCount = 0;
				// If the service never connected or has disconnected, the database is not closed
				// here, but a registered binding is still released.
				if (mBookRequest != null) {
					RpcErrorState errState = new RpcErrorState();
					try {
						mBookRequest.closeDb(errState);
						OSTLogger.d("Books DB was closed - errState: " + errState);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// Cleared after closing so later queries see no connection.
					mBookRequest = null;
				}
				if (registered) {
					ApplicationContainer.getContext().unbindService(mBookRequestConnection);
					registered = false;
				}
				binded = false;
			}
		}
	}

	public RealBookFile getRealFilepath(String bookId, String drmUserId) {
		// Cheap check without the lock; it is repeated inside the lock because a disconnect can
		// clear the interface between the two.
		if (mBookRequest == null)
			return null;

		BookT[] books = null;
		synchronized (mBookRequestSync) {
			if (mBookRequest == null)
				return null;
			long[] ids = null;
			final RpcErrorState errState = new RpcErrorState();
			// Filters on the book id tag only; drmUserId does not reach the filter, and an empty
			// bookId gives a null filter.
			final SortFilterState sortFilterState = createSortFilterState(bookId, drmUserId);
			try {
				// Counts the matching books, then fetches every id from offset 0 through that
				// count, then loads those books with the two tags read below. Errors left in
				// errState are not checked.
				int totalBooksCount = mBookRequest.getCountBooks(sortFilterState, true, errState);
				if (totalBooksCount > 0) {
					ids = mBookRequest.getBooks(0, totalBooksCount, sortFilterState, true, errState);
				}
				if (ids != null && ids.length > 0) {
					books = mBookRequest.getRealBooksWithRealTags(ids, true, new String[] { "doc.bookland.book_id",
							"doc.tea.book_is_sample" }, errState);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Null when the service threw or nothing matched.
		if (books == null) {
			return null;
		}

		// Collect existing files, marking each as sample or full by the book's tag
		RealBookFile result = new RealBookFile();
		for (BookT book : books) {
			String[] paths = book.getPaths();
			if (paths == null)
				continue;
			for (String filepath : paths) {
				File file = new File(filepath);
				if (file.exists()) {
					// Only the exact tag value "true" marks a sample; a missing or other value
					// files the path as FULL.
					if ("true".equals(book.getRealTag("doc.tea.book_is_sample")))
						result.put(file, RealBookFile.FileType.SAMPLE);
					else
						result.put(file, RealBookFile.FileType.FULL);
				}
			}
		}
		// A result that RealBookFile.check rejects is returned as null.
		return result.check() ? result : null;
	}

	/**
	 * Reports the file's absolute path to the service as deleted; returns false when there is no
	 * connection, the file is null or the call throws.
	 */
	public boolean deleteFileFromDb(File bookfile) {
		if (mBookRequest == null || bookfile == null)
			return false;

		boolean deleted = false;
		synchronized (mBookRequestSync) {
			if (mBookRequest != null) {
				RpcErrorState errState = new RpcErrorState();
				try {
					deleted = mBookRequest.fileWasDeleted(bookfile.getAbsolutePath(), true, errState);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}
		return deleted;
	}

	/**
	 * Returns null when bookId is null or empty, which the queries receive as the filter.
	 */
	private SortFilterState createSortFilterState(String bookId, String drmUserId) {
		SortFilterState sortFilterState = null;
		if (!TextUtils.isEmpty(bookId)) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("doc.bookland.book_id", bookId);
			sortFilterState = new SortFilterState().addTagMap(map);
		}
		return sortFilterState;
	}


}
