/*
 * Wraps a native scanner handle held as an int, where 0 means none. createScanner must succeed
 * before scan or scanFile are used. Those two calls set busy while native code runs.
 * releaseScanner frees the handle at once when idle; when busy it stops the scan and leaves the
 * release to the running call's finally block.
 */
package com.cyvevo.bookscanner.lib;

import com.cyvevo.books.Log;
import com.cyvevo.books.NativeServiceException;

public class JniBookScanner {
	private static final String TAG = "JniBookScanner";

	private volatile int book_scanner_ptr = 0;

	private volatile boolean busy;
	private volatile boolean release_on_complete;
	
	public boolean createScanner(String[] whitelist_urls, String[] blacklist_paths, String profileDir, String[] resourceDirs, String tempDir)  throws ScannerWasCreatedException {
		// A second create without a release is rejected, so an existing handle is never
		// overwritten.
		if (book_scanner_ptr != 0)
			throw new ScannerWasCreatedException("pointer not 0 book_scanner_ptr=" + book_scanner_ptr);
		this.book_scanner_ptr = newScanner0(this.book_scanner_ptr, whitelist_urls, blacklist_paths, profileDir, resourceDirs, tempDir);
		return this.book_scanner_ptr != 0;
	}

	public synchronized void releaseScanner() {
		if (this.book_scanner_ptr != 0) {
			// While busy, freeing now would pull the handle from under the native scan, so the
			// release is deferred.
			if (busy) {
				release_on_complete = true;
				stop();
			} else {
				release_on_complete = false;
				// The returned value replaces the handle.
				this.book_scanner_ptr = delScanner0(this.book_scanner_ptr);				
			}
		}
	}
	
	private native static int newScanner0(int book_scanner_ptr, String[] whitelist_urls, String[] blacklist_paths, String profileDir, String[] resourceDirs, String tempDir);
	
	private native static int delScanner0(int book_scanner_ptr);

	private native void scan0(int book_scanner_ptr, String failListPath, OnScanProgressCallback callback) throws NativeServiceException;
	private native long scanFile0(int book_scanner_ptr, String fileName);

	private native void stop0(int book_scanner_ptr);

	public void scan(String failListPath, OnScanProgressCallback callback) {
		if (busy)
			throw new IllegalStateException();

		busy = true;

		try {
			scan0(book_scanner_ptr, failListPath, callback);
		} catch (NativeServiceException ex) {
			// Native failures reach the caller through the callback's error code instead of an
			// exception.
			callback.onScanError(ex.err_code);
		} finally {
			// Uses the same lock as releaseScanner, so a deferred release requested during the
			// scan is seen and carried out here.
			synchronized (this) {
				busy = false;
				if (release_on_complete)
					releaseScanner();
			}
		}
	}

	public long scanFile(String fileName) {
		if (Log.D) {
			com.cyvevo.books.Log.d(TAG, "scanFile - fileName='%s'", fileName);
		}

		if (busy)
			throw new IllegalStateException();

		busy = true;

		try {
			return this.scanFile0(this.book_scanner_ptr, fileName);
		} finally {
			synchronized (this) {
				busy = false;
				if (release_on_complete)
					releaseScanner();
			}
		}
	}

	public boolean stop() {
		this.stop0(this.book_scanner_ptr);
		// Reports whether a scan was still marked busy right after the stop request.
		return busy;
	}

}
