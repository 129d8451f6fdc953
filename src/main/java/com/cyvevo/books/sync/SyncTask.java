/*
 * Runs one pass of file sync between a local "sync" folder and an optional server folder, with the
 * books database acting as referee. execute lists both sides and deletes local files the server no
 * longer has. It downloads files that only the server has, then hands the full Sync set to the
 * books service. It then uploads or removes files according to the operations that set carries
 * back. When no server folder is configured, the server listing is a copy of the local one, so
 * only the database step and its deletions run.
 */
package com.cyvevo.books.sync;

import android.content.Context;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.NativeServiceException;
import com.cyvevo.books.dataholder.BooksRequest;
import com.cyvevo.books.dataholder.BooksRequestClient;
import com.cyvevo.books.dataholder.RpcErrorState;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

/* package */ class SyncTask {
	public static final String TAG = "sync";

	private File mLocaleFolder;
	private String mServerFolder;

	private Set<String> mServerFilenames;
	private Set<String> mLocaleFilenames;

	/**
	 * The manager must be updated before the server folder is read; a null folder selects the
	 * local-only mode used throughout execute.
	 */
	SyncTask(boolean sync_enable) {
		mLocaleFolder = new File(GlobalUtils.getExternalBooksDir(), "sync");
		mLocaleFolder.mkdirs();

		SyncManager.getInstance().updateCurrentManager(sync_enable);
		mServerFolder = SyncManager.getInstance().getServerSyncFolder();
	}

	final long[] execute(Context context) throws Exception {
		mLocaleFilenames = SyncManager.getInstance().getLocalFilenames(
				mLocaleFolder);
		if (mServerFolder != null) {
			boolean serverFolderExists = false;
			try {
				mServerFilenames = SyncManager.getInstance().getServerFilenames(
						mServerFolder);				
				serverFolderExists = true;
			} catch (Exception ex) {
				Log.w(TAG, ex, "Cannot list sync files on server: " + ex.getMessage());
				ex.printStackTrace();
				// Listing failures are treated as "folder missing" unless the sync was aborted, in
				// which case the error propagates instead of creating folders.
				if (SyncManager.isAborted())
					throw ex;					
			}
			
			if (!serverFolderExists) {				
				if (Log.I) 
					Log.i(TAG, "Creating folder on server");

				// If creation fails the whole sync stops; if it succeeds the folder is listed
				// again, and a second listing failure propagates.
				if (!SyncManager.getInstance().createFolders(mServerFolder)) 
					throw new RuntimeException("Cann't create folder: " + mServerFolder);				
				mServerFilenames = SyncManager.getInstance().getServerFilenames(mServerFolder);
			}
		}
		else
			mServerFilenames = new TreeSet<String>(mLocaleFilenames);

		Set<Sync> syncList = new TreeSet<Sync>();
		preRemove(syncList);

		if (mServerFolder != null) {
			if (Log.I)
				Log.i(TAG, "Downloading files...");

			download(syncList);
		}
		if (Log.I)
			Log.i(TAG, "Synchronizing database...");

		// A null result means the database step failed, so nothing is uploaded or removed.
		long[] updatedBooksIds = booksSync(context, mLocaleFolder.getAbsolutePath(), syncList);
		if (updatedBooksIds != null) {
			if (mServerFolder != null) {
				if (Log.I)
					Log.i(TAG, "Uploading files...");

				upload(syncList);
			}

			remove(syncList);
		}
		
		return updatedBooksIds;
	}

	/**
	 * Local files absent from the server are marked WAS_DELETED and deleted; the rest are marked
	 * NONE. Names are collected first and removed afterwards, because removing from
	 * mLocaleFilenames inside the first loop would break its iteration.
	 */
	private void preRemove(Set<Sync> syncList) {
		Set<String> preRemoveLocaleFilenames = new TreeSet<String>();
		
		for (String filename : mLocaleFilenames) {
			if (!mServerFilenames.contains(filename)) {
				preRemoveLocaleFilenames.add(filename);
			} else {
				syncList.add(new Sync(filename, Sync.Operation.NONE));
			}
		}

		for (String filename : preRemoveLocaleFilenames) {
			new File(mLocaleFolder, filename).delete();
			mLocaleFilenames.remove(filename);
			syncList.add(new Sync(filename, Sync.Operation.WAS_DELETED));
		}
	}

	/**
	 * Runs after preRemove, so every local name is also on the server, and only server-only names
	 * are fetched.
	 */
	private void download(Set<Sync> syncList) throws Exception {
		for (String filename : mServerFilenames) {
			if (!mLocaleFilenames.contains(filename)) {
				if (Log.I)
					Log.i(TAG, "Downloading: " + filename);
				SyncManager.getInstance().downloadFile(createServerFile(filename),
						createLocaleFile(filename));
				syncList.add(new Sync(filename, Sync.Operation.WAS_DOWNLOADED));
			} else {
				syncList.add(new Sync(filename, Sync.Operation.NONE));
			}
		}
	}
	
	/**
	 * 
	 * @return array of updated book IDs
	 */
	private long[] booksSync(Context context, String folderPath, Set<Sync> files) throws Exception {
		BooksRequestClient c = new BooksRequestClient(context);
		c.prepare();
		long[] ret = null;
		BooksRequest br = c.getBooksRequest();
		if (br != null) try {
			// The set is copied into a list for the service call, and on success the set is
			// rebuilt from that list. Later upload and remove steps therefore read whatever
			// operations the list holds after the call.
			ArrayList<Sync> list = new ArrayList<Sync>(files);
			RpcErrorState rpce = new RpcErrorState();
			boolean dbSuccess = br.booksSync(folderPath, list, true, rpce);
			
			if (dbSuccess) {				
				ret = br.getUpdateBooksIds(new RpcErrorState());
				files.clear();
				for (Sync s : list)
					files.add(s);				
			} else if (rpce.err == 5) {
				throw new NativeServiceException(rpce.native_err);
			}			
		} finally {
			c.release(context);
		}		
		else
			c.release(context);
		
		return ret;
	}

	private void upload(Set<Sync> syncList) throws Exception {
		for (Sync sync : syncList) {
			if (Sync.Operation.NEED_UPLOAD.equals(sync.getOperation())) { 
				String filename = sync.getFilepath();
				if (Log.I)
					Log.i(TAG, "Uploading: " + filename);
				SyncManager.getInstance().uploadFile(createLocaleFile(filename),
						createServerFile(filename));
			}
		}
	}

	/**
	 * Server and local deletions have separate try blocks, so one failing does not block the other
	 * or later entries.
	 */
	private void remove(Set<Sync> syncList) throws Exception {
		for (Sync sync : syncList) {
			if (Sync.Operation.NEED_DELETE.equals(sync.getOperation())) {
				String filename = sync.getFilepath();
				if (Log.I)
					Log.i(TAG, "Removing: " + filename);

				try {					
					SyncManager.getInstance().removeFile(createServerFile(filename));
				} catch (Exception ex) {
					Log.e(TAG, ex, "Error during cloude file delete");
				}				
				
				try {
					createLocaleFile(filename).delete();
				} catch (Exception e) {
					Log.e(TAG, e, "Error during local file delete");					
				}
			}
		}
	}

	private File createLocaleFile(String filename) {
		return new File(mLocaleFolder, filename);
	}

	/**
	 * For example, server folder "/Books/sync" and "a.db" give "/Books/sync/a.db".
	 */
	private String createServerFile(String filename) {
		return new File(mServerFolder, filename).getAbsolutePath();
	}
}
