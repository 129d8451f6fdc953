/*
 * Stand-in for the natives of JniBookScanner: walks the white-listed folders, less the
 * black-listed ones, for book files, and adds each to the database that the socket server of
 * the given socket path serves, calling back in the order OnScanProgressCallback describes.
 */
package com.cyvevo.shadows;

import com.cyvevo.bookscanner.lib.OnScanProgressCallback;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = "com.cyvevo.bookscanner.lib.JniBookScanner")
public class ShadowJniBookScanner {

	/** Error given to onScanError when no socket server serves the database. */
	static final int ERR_NO_DATABASE = -1;

	private static class Scanner {
		String[] white;
		String[] black;
		String socketPath;
		volatile boolean stop;
	}

	private static final Map<Integer, Scanner> sScanners = new HashMap<Integer, Scanner>();
	private static int sNextHandle = 1;

	@Resetter
	public static synchronized void reset() {
		sScanners.clear();
	}

	private static synchronized Scanner scanner(int ptr) {
		return sScanners.get(ptr);
	}

	@Implementation
	protected static int newScanner0(int ptr, String[] whitelist, String[] blacklist, String profileDir,
			String[] resourceDirs, String tempDir) {
		Scanner s = new Scanner();
		s.white = whitelist;
		s.black = blacklist;
		s.socketPath = tempDir;
		synchronized (ShadowJniBookScanner.class) {
			sScanners.put(sNextHandle, s);
			return sNextHandle++;
		}
	}

	@Implementation
	protected static int delScanner0(int ptr) {
		synchronized (ShadowJniBookScanner.class) {
			sScanners.remove(ptr);
		}
		return 0;
	}

	@Implementation
	protected void stop0(int ptr) {
		Scanner s = scanner(ptr);
		if (s != null)
			s.stop = true;
	}

	private static BookDb openDb(Scanner s) {
		String dbFile = s == null ? null : ShadowJniDbSocketServer.databaseOf(s.socketPath);
		return dbFile == null ? null : BookDb.open(dbFile);
	}

	@Implementation
	protected void scan0(int ptr, String failListPath, OnScanProgressCallback callback) {
		Scanner s = scanner(ptr);
		BookDb db = openDb(s);
		if (db == null) {
			callback.onScanError(ERR_NO_DATABASE);
			callback.onScanFinished();
			return;
		}
		try {
			s.stop = false;
			callback.fsScannerStart();
			List<File> dirs = new ArrayList<File>();
			List<List<File>> books = new ArrayList<List<File>>();
			int total = 0;
			for (String root : s.white)
				total += walk(s, new File(root), true, dirs, books);
			callback.fsFoundFiles(total);
			callback.fsScannerEnd();
			callback.onStartedScan(dirs.size(), total);
			for (int i = 0; i < dirs.size() && !s.stop; i++) {
				callback.onStartedScanDir(dirs.get(i).getAbsolutePath());
				int found = 0;
				for (File f : books.get(i)) {
					if (s.stop)
						break;
					if (f.getAbsolutePath().equals(failListPath))
						continue;
					callback.onStartedScanFile(f.getAbsolutePath());
					long[] r = db.addFile(f);
					if (r != null && r[1] == 1)
						found++;
				}
				if (found > 0)
					callback.onFoundNewBooks(found);
			}
			if (!s.stop)
				for (String root : s.white)
					db.dropMissingFiles(new File(root).getAbsolutePath());
			callback.onScanFinished();
		} finally {
			db.close();
		}
	}

	/**
	 * Collects the folders below dir, each with its book files, skipping black-listed folders and
	 * hidden ones that are not white-listed themselves. Returns the number of book files.
	 */
	private static int walk(Scanner s, File dir, boolean listed, List<File> dirs, List<List<File>> books) {
		if (!dir.isDirectory() || (!listed && dir.getName().startsWith(".")) || isBlack(s, dir) || dirs.contains(dir))
			return 0;
		File[] list = dir.listFiles();
		if (list == null)
			return 0;
		Arrays.sort(list);
		List<File> here = new ArrayList<File>();
		dirs.add(dir);
		books.add(here);
		int count = 0;
		for (File f : list)
			if (BookDb.isBook(f)) {
				here.add(f);
				count++;
			}
		for (File f : list)
			if (f.isDirectory())
				count += walk(s, f, false, dirs, books);
		return count;
	}

	private static boolean isBlack(Scanner s, File dir) {
		String path = dir.getAbsolutePath() + "/";
		for (String b : s.black)
			if (path.startsWith(b.endsWith("/") ? b : b + "/"))
				return true;
		return false;
	}

	/**
	 * Adds one file; returns its book id, or 0 when it is no book or no database is served.
	 */
	@Implementation
	protected long scanFile0(int ptr, String fileName) {
		File f = new File(fileName);
		if (!BookDb.isBook(f))
			return 0;
		BookDb db = openDb(scanner(ptr));
		if (db == null)
			return 0;
		try {
			long[] r = db.addFile(f);
			return r == null ? 0 : r[0];
		} finally {
			db.close();
		}
	}
}
