/*
 * Runs the native book scanner behind a binder interface for a client that supplies a db socket
 * server and a progress callback. Binder calls set up the scanner and post scan work to a single
 * background handler thread, so scans run one at a time and binder calls return at once. Progress
 * from native code goes through OnScannerCallback to the client's IpcScannerCallback, when one is
 * set. setDbSocketServer must come before startScan or scanFile, because initScanner uses the
 * server without a null check. The death of either client binder, an unbind, or killForce ends the
 * whole process.
 */
package com.cyvevo.books.dataholder;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.scanpreference.ScanDirectoryPreference;
import com.cyvevo.bookscanner.lib.JniBookScanner;
import com.cyvevo.bookscanner.lib.OnScanProgressCallback;
import com.cyvevo.bookscanner.lib.ScannerWasCreatedException;
import com.cyvevo.settings.AppSettingsUtil;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

public class BookScannerService extends Service {

	public static final String TAG = "BookScannerService";

	/**
	 * The only message code ScannerHandler acts on; it quits the scanner thread's looper.
	 */
	private static final int MSG_QUIT = 3001;

	/**
	 * Created lazily by initScanner, and cleared by destroy's task on the scanner thread.
	 */
	private JniBookScanner mBookScanner;

	private DbSocketServer mDbSocketServer;

	private ScannerHandler mScannerHandler;

	/**
	 * Scan tasks check this on the scanner thread and skip their work while it is false; destroy's
	 * task resets it.
	 */
	private boolean mScannerCreated = false;

	/**
	 * One recipient is linked to both client binders, so the death of either one unlinks both and
	 * kills the process.
	 */
	private IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {

		public void binderDied() {
			Log.e(TAG, "scanner binderDied");
			unlinkDeathDbSocketServer();

			unlinkDeathIpcScannerCallback();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

	private ScannerServiceCommand.Stub mBinder = new ScannerServiceCommand.Stub() {
		// Runs on the binder thread for each scan request: the JNI object, handler thread and
		// native scanner are each created once, but socket registration repeats on every call.
		private void initScanner() {
			if (BookScannerService.this.mBookScanner == null) {
				BookScannerService.this.mBookScanner = new JniBookScanner();
			}

			// add db socket server & client listener
			try {
				// A RemoteException here is ignored so that scanner setup still proceeds.
				RpcErrorState err = new RpcErrorState();
				mDbSocketServer.createSocketServer(err);
				mDbSocketServer.addClient();
			} catch (RemoteException e) {
			}

			// A single thread means posted scans and file scans run strictly in the order they
			// were posted.
			if (mScannerHandler == null) {
				HandlerThread ht = new HandlerThread("scanner_thread",
						android.os.Process.THREAD_PRIORITY_BACKGROUND);
				ht.start();
				mScannerHandler = new ScannerHandler(ht.getLooper());
			}

			if (!mScannerCreated) {
				try {
					ScanDirectoryPreference scanPref = ScanDirectoryPreference
							.readFrom(GlobalUtils.getSharedPreference());
					// The TreeSet sorts paths and drops duplicates, so a DRM download folder
					// already on the white list is passed only once.
					Set<File> whiteListSet = new TreeSet<File>(scanPref.getWhiteList());
					File baseDrmDownloadFile = GlobalUtils.getBaseDrmDownloadFolder();
					if (baseDrmDownloadFile != null) {
						whiteListSet.add(baseDrmDownloadFile);
					}
					// The result is stored, so a failed creation leaves the flag false and queued
					// scans do nothing.
					mScannerCreated = mBookScanner.createScanner(AppSettingsUtil.convert(
							whiteListSet).toArray(new String[0]), AppSettingsUtil.convert(
							scanPref.getBlackList()).toArray(new String[0]),
							GlobalUtils.getProfileDir(),
							new String[] { GlobalUtils.getResourcesDir() },
							GlobalUtils.getDbSocketFilePath());
				} catch (ScannerWasCreatedException ex) {
					// The native side reports an existing scanner this way, which counts as
					// created.
					mScannerCreated = true;
				}
			}
		}

		public void startScan(final String failsFile) throws RemoteException {
			initScanner();
			// The scan runs later on the scanner thread; its progress reaches the client only
			// through mScannerCallback.
			BookScannerService.this.mScannerHandler.post(new Runnable() {

				public void run() {
					if (BookScannerService.this.mScannerCreated) {
						BookScannerService.this.mBookScanner.scan(failsFile,
								BookScannerService.this.mScannerCallback);
					}
				}
			});
		}

		public void scanFile(final String path, final Bundle tags) throws RemoteException {
			initScanner();
			BookScannerService.this.mScannerHandler.post(new Runnable() {

				public void run() {
					if (BookScannerService.this.mScannerCreated) {
						// The id returned by the native scanner is reported back together with the
						// caller's tags bundle, which is passed through unchanged.
						long id = BookScannerService.this.mBookScanner.scanFile(path);
						if (mIpcScannerCallback != null) {
							try {
								mIpcScannerCallback.onFileWasScanned(path, id, tags);
							} catch (RemoteException e) {
							}
						}
					}
				}

			});
		}

		public void stopScan() throws RemoteException {
			if (BookScannerService.this.mBookScanner != null) {
				// When stop() returns false, a finish event is sent from this binder thread
				// instead, so the client still gets onScanFinished.
				if (!BookScannerService.this.mBookScanner.stop()) {
					BookScannerService.this.mScannerCallback.onScanFinished();
				}
			}
		}

		public void destroy() throws RemoteException {
			if (mScannerHandler != null) {
				// The scanner thread releases the scanner once its running task ends, then quits,
				// dropping the tasks still queued.
				mScannerHandler.sendMessageAtFrontOfQueue(Message.obtain(mScannerHandler, MSG_QUIT));
				mScannerHandler.postAtFrontOfQueue(new Runnable() {

					public void run() {
						if (BookScannerService.this.mBookScanner != null) {
							BookScannerService.this.mBookScanner.releaseScanner();
						}
						BookScannerService.this.mBookScanner = null;
						BookScannerService.this.mScannerCreated = false;
					}
				});
			}
			// Dropping the handler at once makes the next initScanner start a fresh thread and
			// scanner.
			mScannerHandler = null;

			if (mDbSocketServer != null) {
				try {
					// Balances the addClient calls made in initScanner; a server that has already
					// died is ignored.
					mDbSocketServer.removeClient();
				} catch (DeadObjectException e) {
				}
			}
			// Unlinking before the reference is dropped keeps a later death of this server from
			// killing the process.
			unlinkDeathDbSocketServer();
			mDbSocketServer = null;

			unlinkDeathIpcScannerCallback();
			mIpcScannerCallback = null;
		}

		public void setDbSocketServer(DbSocketServer dbSocketServer) throws RemoteException {
			// A replaced server is unlinked first, so only the current one's death triggers the
			// recipient.
			unlinkDeathDbSocketServer();
			mDbSocketServer = dbSocketServer;
			mDbSocketServer.asBinder().linkToDeath(mDeathRecipient, 0);
		}

		public void setIpcScannerCallback(IpcScannerCallback ipcScannerCallback)
				throws RemoteException {
			unlinkDeathIpcScannerCallback();
			mIpcScannerCallback = ipcScannerCallback;
			// linkToDeath throws a RemoteException to the caller if the callback's process has
			// already died.
			mIpcScannerCallback.asBinder().linkToDeath(mDeathRecipient, 0);
		}

		public void killForce() throws RemoteException {
			android.os.Process.killProcess(android.os.Process.myPid());
		}

	};

	/**
	 * Receives native progress on the scanner thread, and is also called directly by stopScan.
	 */
	private final OnScannerCallback mScannerCallback = new OnScannerCallback();

	/**
	 * Set by the client and may stay null; every relay checks it first.
	 */
	private IpcScannerCallback mIpcScannerCallback;

	@Override
	public boolean onUnbind(Intent intent) {
		// Invoked once every client has unbound; the native scanner is released before the process
		// is killed.
		if (BookScannerService.this.mBookScanner != null) {
			BookScannerService.this.mBookScanner.releaseScanner();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		return super.onUnbind(intent);
	}

	public IBinder onBind(Intent intent) {
		return BookScannerService.this.mBinder;
	}

	private void unlinkDeathDbSocketServer() {
		if (mDbSocketServer != null) {
			try {
				mDbSocketServer.asBinder().unlinkToDeath(mDeathRecipient, 0);
			} catch (Exception e) {
				Log.e(TAG, e, "mDbSocketServer unlink");
			}
		}
	}

	private void unlinkDeathIpcScannerCallback() {
		if (mIpcScannerCallback != null) {
			try {
				mIpcScannerCallback.asBinder().unlinkToDeath(mDeathRecipient, 0);
			} catch (Exception e) {
				Log.e(TAG, e, "mIpcScannerCallback unlink");
			}
		}
	}

	/**
	 * Each method forwards one native event to the client when a callback is set, and swallows
	 * RemoteException so a failed delivery never reaches the native scanner.
	 */
	private class OnScannerCallback implements OnScanProgressCallback {

		public void fsScannerStart() {
			if (mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.fsScannerStart();
				} catch (RemoteException ex) {
				}
			}
		}

		public void fsFoundFiles(int numFiles) {
			if (mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.fsFoundFiles(numFiles);
				} catch (RemoteException ex) {
				}
			}
		}

		public void fsScannerEnd() {
			if (mIpcScannerCallback != null) {
				try {
					// The native fsScannerEnd event is delivered as the client's fsScanEnd.
					mIpcScannerCallback.fsScanEnd();
				} catch (RemoteException ex) {
				}
			}
		}

		public void onStartedScan(int allDirs, int allFiles) {
			if (mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.onStartedScan(allDirs, allFiles);
				} catch (RemoteException ex) {
				}
			}
		}

		public void onStartedScanDir(String dirName) {
			if (mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.onStartedScanDir(dirName);
				} catch (RemoteException ex) {
				}
			}
		}

		public void onStartedScanFile(String subname) {
			if (mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.onStartedScanFile(subname);
				} catch (RemoteException ex) {
				}
			}
		}

		public void onFoundNewBooks(int total) {
			if (mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.onFoundNewBooks(total);
				} catch (RemoteException ex) {
				}
			}
		}

		public void onScanFinished() {
			if (mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.onScanFinished();
				} catch (RemoteException ex) {
				}
			}
		}

		public void onScanError(int error) {
			if (mIpcScannerCallback != null) {
				try {
					mIpcScannerCallback.onScanError(error);
				} catch (RemoteException ex) {
				}
			}
		}
	}

	private static class ScannerHandler extends Handler {

		ScannerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// Posted runnables are run by the Handler's own dispatch; only MSG_QUIT needs handling
			// here.
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_QUIT:
					getLooper().quit();
					break;
			}
		}
	}
}
