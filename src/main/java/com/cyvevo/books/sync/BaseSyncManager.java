package com.cyvevo.books.sync;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

/**
 * A cloud store for the sync files, and the abort watchdog of a sync run: prepareSync arms it
 * with a handler, every transfer step re-arms it (postAbort), and when no step comes within
 * ABORT_TIMEOUT_MS the handler's message aborts the transfer. assertAbort then ends the run.
 */
public abstract class BaseSyncManager {

	static final long ABORT_TIMEOUT_MS = 60 * 1000;

	private static volatile boolean sAborted;
	private static Handler sAbortHandler;

	protected abstract void init(boolean enableSync);

	public abstract void startAuthentication(Context context);

	public abstract boolean authenticationSuccessful(Context context);

	public abstract boolean isLinked();

	public abstract void logOut(Context context);

	/**
	 * The folder of the sync files on the server, or null to sync the local folder only.
	 */
	public abstract String getServerSyncFolder();

	public abstract Set<String> getServerFilenames(String serverFolderPath) throws Exception;

	public abstract void downloadFile(String servicePath, File localFile) throws Exception;

	public abstract void uploadFile(File localFile, String servicePath) throws Exception;

	public abstract void removeFile(String servicePath) throws Exception;

	public abstract boolean createFolders(String fullPath) throws Exception;

	public abstract void createFolder(String fullPath) throws Exception;

	/**
	 * Cancels the transfer in progress and sets the abort flag.
	 */
	abstract void abort(Handler handler);

	/**
	 * Sync files are named by the 32 hex digits of a book hash.
	 */
	public static boolean acceptFilename(String filename) {
		return filename != null && filename.matches("[0-9a-fA-F]{32}");
	}

	/**
	 * The sync files of the local folder.
	 */
	public Set<String> getLocalFilenames(File folder) {
		Set<String> names = new TreeSet<String>();
		String[] list = folder.list();
		if (list != null) {
			for (String name : list) {
				if (acceptFilename(name) && new File(folder, name).isFile())
					names.add(name);
			}
		}
		return names;
	}

	public static synchronized void prepareSync(Handler handler) {
		sAborted = false;
		sAbortHandler = handler;
	}

	public static synchronized void finishSync(Handler handler) {
		if (sAbortHandler == handler) {
			handler.removeCallbacksAndMessages(null);
			sAbortHandler = null;
		}
	}

	/**
	 * Re-arms the watchdog: the abort message is pushed ABORT_TIMEOUT_MS out.
	 */
	static synchronized void postAbort() {
		if (sAbortHandler != null) {
			sAbortHandler.removeCallbacksAndMessages(null);
			sAbortHandler.sendEmptyMessageDelayed(0, ABORT_TIMEOUT_MS);
		}
	}

	static void setAbort(boolean aborted) {
		sAborted = aborted;
	}

	public static boolean isAborted() {
		return sAborted;
	}

	static void assertAbort() throws InterruptedException {
		if (sAborted)
			throw new InterruptedException("sync aborted");
	}
}
