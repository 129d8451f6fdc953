/*
 * Static file helpers: looking up an item's stored book files through the book request database
 * manager, plus cache folder, recursive delete, rename, stream reading, copy and a per-user folder
 * path.
 */
package com.cyvevo.bookland.util;

import android.content.Context;
import android.os.Environment;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.books.GlobalUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {

	public static final String FOLDER_CACHE = ".cache/";

	/**
	 * @param itemId          - item book for file
	 * @param cashedUrlSuffix - suffix appended after the item id
	 */
	public static String getItemFileName(String itemId, String cashedUrlSuffix) {
		// For example, id "42" and suffix "epub" give "42_epub".
		return itemId + "_" + cashedUrlSuffix;
	}

	public static boolean isItemFileExist(Item item, RealBookFile.FileType fileType) {

		RealBookFile realBookFile = getItemFiles(item);
		// No database record means no file of any type.
		return realBookFile == null ? false : realBookFile.exist(fileType);
	}


	public static RealBookFile getItemFiles(Item itemShort) {
		return ManagersFactory.getBookRequestDbManager().getRealFilepath(itemShort.getId(), null);
	}

	public static boolean deleteFileFromDB(File file) {
		return ManagersFactory.getBookRequestDbManager().deleteFileFromDb(file);
	}

	public static File getAppCacheFolder() {

		File folder;
		Context context = ApplicationContainer.getContext();
		// FOLDER_CACHE is created inside the cache dir, so a cache dir "/x/cache" yields
		// "/x/cache/.cache/".
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && context
				.getExternalCacheDir() != null) {
			folder = new File(context.getExternalCacheDir(), FOLDER_CACHE);
		} else {
			// Falls back to internal cache when external storage is not mounted or has no cache
			// dir.
			folder = new File(context.getCacheDir(), FOLDER_CACHE);
		}
		// mkdirs also returns false when the folder already exists, so its result is not checked.
		folder.mkdirs();
		return folder;
	}

	/**
	 * Empties the folder but keeps it, unlike deleteFolder, which also removes the folder itself.
	 */
	public static void deleteFolderContent(File folder) {

		File[] files = folder.listFiles();
		if (files != null) { // null if not a directory or on I/O error
			for (File f : files) {
				if (f.isDirectory()) {
					FileUtils.deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
	}

	public static void deleteFolder(File folder) {

		File[] files = folder.listFiles();
		if (files != null) { // null if not a directory or on I/O error
			for (File f : files) {
				if (f.isDirectory()) {
					FileUtils.deleteFolder(f);
				} else {
					f.delete();
				}
			}
		}
		// Deleted last, because File.delete cannot remove a non-empty directory.
		folder.delete();
	}

	public static void renameFile(String fromName, String toName) {

		File fromFile = new File(fromName);
		if (fromFile.isFile()) {
			File tofile = new File(toName);
			fromFile.renameTo(tofile);
		} else {
			// Thrown when the source is missing or is a directory; the result of renameTo is not
			// checked.
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Reads the stream into a string and closes it.
	 *
	 * @param is - from is taken
	 * @return converted string
	 * @throws IOException
	 * @throws InterruptedException - if current thread is interrupted
	 */
	public static String streamToString(InputStream is) throws IOException, InterruptedException {

		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;

		try {
			// The interrupt flag is set again before throwing, so callers up the stack can still
			// see it.
			if (Thread.currentThread().isInterrupted()) {
				Thread.currentThread().interrupt();
				throw new InterruptedException();
			}
			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {

				if (Thread.currentThread().isInterrupted()) {
					Thread.currentThread().interrupt();
					throw new InterruptedException();
				}

				// readLine strips line terminators, so "a\nb" comes back as "ab".
				sb.append(line);
			}

		} finally {
			safeClose(is);
			safeClose(br);
		}

		return sb.toString();
	}

	public static void safeClose(Closeable closable) {
		try {
			if (closable != null) {
				closable.close();
			}
		} catch (IOException e) {
			OSTLogger.e("Can not close " + closable, e);
		}
	}

	/**
	 * Checked file existence.<br/>Directories are not counted.
	 */
	public static boolean isFileExist(File file) {
		return file.exists() && !file.isDirectory();
	}

	public static boolean isFileExist(String filePath) {
		return isFileExist(new File(filePath));
	}

	public static void copy(String inPath, String outPath) {

		InputStream inStream = null;
		FileOutputStream outStream = null;

		try {

			// An existing target is deleted first, so the copy never appends to old content.
			if (isFileExist(outPath)) {
				new File(outPath).delete();
			}
			try {
				inStream = new FileInputStream(new File(inPath));
				outStream = new FileOutputStream(new File(outPath));

				byte[] buffer = new byte[1024];
				int count;

				while ((count = inStream.read(buffer)) > 0) {
					outStream.write(buffer, 0, count);
				}

			} catch (Exception e) {
				// Copy errors are logged and swallowed; both streams are still closed in the
				// finally block.
				OSTLogger.e("Can't copy file from " + inPath + " to " + outPath);
			}


		} finally {
			FileUtils.safeClose(inStream);
			FileUtils.safeClose(outStream);
		}

	}

	public static File getDrmFolder(String userId) {
		// A null user id becomes "", so all null ids share one folder named through
		// StringUtils.encryptSHA1. The result is null when the base folder is null.
		userId = userId == null ? "" : userId;
		File drmFolder = GlobalUtils.getBaseDrmDownloadFolder();
		return drmFolder != null ? new File(drmFolder, StringUtils.encryptSHA1(userId)) : null;
	}
}
