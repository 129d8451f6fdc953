/*
 * Part of the replacement of the Dropbox v1 Android SDK (com.dropbox.client2), which no registry
 * serves: the calls on the remote files. The remote side is a local folder, named by the system
 * property dropbox.remote.folder (default: dropbox-remote under java.io.tmpdir); a remote path
 * "/a/b" is the file a/b in it. Metadata comes from the files themselves: size, modification time,
 * a revision that changes whenever the file does, folder listings; deleted paths are recorded in
 * .dropbox/deleted under the folder so that their metadata says so. Every call needs a linked
 * session.
 */
package com.dropbox.client2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {

	/** The system property that names the local folder holding the remote files. */
	public static final String REMOTE_FOLDER_PROPERTY = "dropbox.remote.folder";

	/** Folder under the remote folder holding the list of deleted paths; never listed. */
	private static final String META_FOLDER = ".dropbox";
	private static final int BUFFER_SIZE = 8192;

	private static final Object LOCK = new Object();

	private final SESS_T mSession;

	public DropboxAPI(SESS_T session) {
		mSession = session;
	}

	public SESS_T getSession() {
		return mSession;
	}

	/** A file's or folder's metadata. */
	public static class Entry {
		/** Normalized remote path, "/" for the top folder. */
		public String path;
		public long bytes;
		/** Size for people, e.g. "2.5 KB". */
		public String size;
		/** Last change, e.g. "Tue, 01 Jul 2014 10:00:00 +0000". */
		public String modified;
		/** Changes whenever the file changes. */
		public String rev;
		public boolean isDir;
		public boolean isDeleted;
		/** A folder's entries when listed, otherwise null. */
		public List<Entry> contents;

		public String fileName() {
			return path.substring(path.lastIndexOf('/') + 1);
		}
	}

	/** An upload made by putFileRequest; upload() moves the bytes, abort() stops it. */
	public interface UploadRequest {
		void abort();

		Entry upload() throws DropboxException;
	}

	/** The content of a remote file, with its metadata. */
	public static class DropboxInputStream extends FilterInputStream {

		private final Entry mInfo;

		DropboxInputStream(InputStream in, Entry info) {
			super(in);
			mInfo = info;
		}

		/** Copies the rest of the file to os, telling listener (if any) the bytes copied. */
		public void copyStreamToOutput(OutputStream os, ProgressListener listener) throws DropboxException {
			copy(this, os, mInfo.bytes, listener, null);
		}

		public Entry getFileInfo() {
			return mInfo;
		}
	}

	/**
	 * The metadata of path. With list, a folder's entries are in contents, and a folder with more
	 * than fileLimit entries (when fileLimit > 0) is refused. A rev other than the current one is
	 * refused, as only the current revision is kept. hash is not used.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		checkLinked();
		synchronized (LOCK) {
			path = normalize(path);
			File file = toFile(path);
			if (!file.exists()) {
				if (deletedPaths().contains(path.toLowerCase(Locale.US))) {
					Entry entry = new Entry();
					entry.path = path;
					entry.isDeleted = true;
					entry.size = readableSize(0);
					return entry;
				}
				throw new DropboxException("Not found: " + path);
			}
			Entry entry = entryOf(file, path);
			if (rev != null && !rev.equals(entry.rev)) {
				throw new DropboxException("No revision " + rev + " of " + path);
			}
			if (list && entry.isDir) {
				File[] children = listChildren(file, path);
				if (fileLimit > 0 && children.length > fileLimit) {
					throw new DropboxException("More than " + fileLimit + " entries in " + path);
				}
				entry.contents = new ArrayList<Entry>();
				for (File child : children) {
					entry.contents.add(entryOf(child, child(path, child.getName())));
				}
			}
			return entry;
		}
	}

	/** Makes the folder path, with any missing parents; an existing path is refused. */
	public Entry createFolder(String path) throws DropboxException {
		checkLinked();
		synchronized (LOCK) {
			path = normalize(path);
			File folder = toFile(path);
			if (folder.exists()) {
				throw new DropboxException("Already exists: " + path);
			}
			if (!folder.mkdirs()) {
				throw new DropboxException("Cannot create folder: " + path);
			}
			undelete(path);
			return entryOf(folder, path);
		}
	}

	/** Opens the file path to read; rev, when given, must be its current revision. */
	public DropboxInputStream getFileStream(String path, String rev) throws DropboxException {
		Entry info = metadata(path, 0, null, false, rev);
		if (info.isDeleted || info.isDir) {
			throw new DropboxException("Not a file: " + info.path);
		}
		try {
			return new DropboxInputStream(new FileInputStream(toFile(info.path)), info);
		} catch (IOException e) {
			throw new DropboxException("Cannot read " + info.path, e);
		}
	}

	/**
	 * An upload of length bytes from is to the file path, replacing it if there is one. When
	 * parentRev is given it must be the revision being replaced. The file changes only when the
	 * upload completes.
	 */
	public UploadRequest putFileRequest(String path, InputStream is, long length, String parentRev,
			ProgressListener listener) throws DropboxException {
		checkLinked();
		String target = normalize(path);
		if (target.equals("/")) {
			throw new DropboxException("Not a file path: " + path);
		}
		return new FileUploadRequest(target, is, length, parentRev, listener);
	}

	/** Deletes the file or folder (with all it holds) at path. */
	public void delete(String path) throws DropboxException {
		checkLinked();
		synchronized (LOCK) {
			path = normalize(path);
			File file = toFile(path);
			if (path.equals("/") || !file.exists()) {
				throw new DropboxException("Not found: " + path);
			}
			Set<String> deleted = deletedPaths();
			deleteTree(file, path, deleted);
			writeDeletedPaths(deleted);
		}
	}

	private static class FileUploadRequest implements UploadRequest {
		private final String mTarget;
		private final InputStream mIn;
		private final long mLength;
		private final String mParentRev;
		private final ProgressListener mListener;
		volatile boolean mAborted;

		FileUploadRequest(String target, InputStream in, long length, String parentRev, ProgressListener listener) {
			mTarget = target;
			mIn = in;
			mLength = length;
			mParentRev = parentRev;
			mListener = listener;
		}

		@Override
		public void abort() {
			mAborted = true;
		}

		@Override
		public Entry upload() throws DropboxException {
			File file = toFile(mTarget);
			File staging = new File(new File(remoteFolder(), META_FOLDER), "upload-" + System.nanoTime());
			staging.getParentFile().mkdirs();
			try {
				OutputStream os = new FileOutputStream(staging);
				try {
					copy(mIn, os, mLength, mListener, this);
				} finally {
					os.close();
				}
				if (mAborted) {
					throw new DropboxException("Upload aborted: " + mTarget);
				}
				if (staging.length() != mLength) {
					throw new DropboxException("Upload of " + mTarget + " got " + staging.length() + " of " + mLength + " bytes");
				}
				synchronized (LOCK) {
					if (file.isDirectory()) {
						throw new DropboxException("A folder is at " + mTarget);
					}
					if (mParentRev != null && file.exists() && !mParentRev.equals(entryOf(file, mTarget).rev)) {
						throw new DropboxException("Revision " + mParentRev + " of " + mTarget + " is not the current one");
					}
					file.getParentFile().mkdirs();
					if (file.exists() && !file.delete() || !staging.renameTo(file)) {
						throw new DropboxException("Cannot write " + mTarget);
					}
					undelete(mTarget);
					return entryOf(file, mTarget);
				}
			} catch (IOException e) {
				throw new DropboxException("Upload of " + mTarget + " failed", e);
			} finally {
				staging.delete();
			}
		}
	}

	private void checkLinked() throws DropboxException {
		if (mSession == null || !mSession.isLinked()) {
			throw new DropboxException("The session is not linked");
		}
	}

	/**
	 * Copies from in to out, telling listener the bytes copied after each chunk; stops early when
	 * upload is aborted.
	 */
	private static void copy(InputStream in, OutputStream out, long total, ProgressListener listener, FileUploadRequest upload)
			throws DropboxException {
		byte[] buffer = new byte[BUFFER_SIZE];
		long copied = 0;
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				if (upload != null && upload.mAborted) {
					return;
				}
				out.write(buffer, 0, n);
				copied += n;
				if (listener != null) {
					listener.onProgress(copied, total);
				}
			}
			out.flush();
		} catch (IOException e) {
			throw new DropboxException("Transfer failed after " + copied + " bytes", e);
		}
	}

	static File remoteFolder() {
		File folder = new File(System.getProperty(REMOTE_FOLDER_PROPERTY,
				new File(System.getProperty("java.io.tmpdir"), "dropbox-remote").getPath()));
		folder.mkdirs();
		return folder;
	}

	/** "a//b/" and "a/b" both give "/a/b"; "." and ".." are refused. */
	private static String normalize(String path) throws DropboxException {
		if (path == null) {
			throw new DropboxException("No path");
		}
		StringBuilder sb = new StringBuilder();
		for (String part : path.split("/")) {
			if (part.length() == 0) {
				continue;
			}
			if (part.equals(".") || part.equals("..")) {
				throw new DropboxException("Bad path: " + path);
			}
			sb.append('/').append(part);
		}
		String result = sb.length() == 0 ? "/" : sb.toString();
		if (result.equals("/" + META_FOLDER) || result.startsWith("/" + META_FOLDER + "/")) {
			throw new DropboxException("Not found: " + path);
		}
		return result;
	}

	private static String child(String folderPath, String name) {
		return folderPath.equals("/") ? "/" + name : folderPath + "/" + name;
	}

	private static File toFile(String path) {
		return path.equals("/") ? remoteFolder() : new File(remoteFolder(), path.substring(1));
	}

	private static File[] listChildren(File folder, String path) {
		File[] children = folder.listFiles();
		if (children == null) {
			return new File[0];
		}
		List<File> result = new ArrayList<File>();
		for (File child : children) {
			if (!(path.equals("/") && child.getName().equals(META_FOLDER))) {
				result.add(child);
			}
		}
		return result.toArray(new File[result.size()]);
	}

	private static Entry entryOf(File file, String path) {
		Entry entry = new Entry();
		entry.path = path;
		entry.isDir = file.isDirectory();
		entry.bytes = entry.isDir ? 0 : file.length();
		entry.size = readableSize(entry.bytes);
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		entry.modified = format.format(new Date(file.lastModified()));
		entry.rev = Long.toHexString(file.lastModified()) + Long.toHexString(entry.bytes);
		return entry;
	}

	private static String readableSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " bytes";
		}
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = bytes;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f %s", value, units[unit]);
	}

	private static void deleteTree(File file, String path, Set<String> deleted) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteTree(child, child(path, child.getName()), deleted);
			}
		}
		file.delete();
		deleted.add(path.toLowerCase(Locale.US));
	}

	private static File deletedList() {
		return new File(new File(remoteFolder(), META_FOLDER), "deleted");
	}

	private static Set<String> deletedPaths() {
		Set<String> paths = new LinkedHashSet<String>();
		File list = deletedList();
		if (list.exists()) {
			try {
				BufferedReader reader = new BufferedReader(new FileReader(list));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						if (line.length() > 0) {
							paths.add(line);
						}
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				// an unreadable list counts as empty
			}
		}
		return paths;
	}

	private static void writeDeletedPaths(Set<String> paths) throws DropboxException {
		File list = deletedList();
		list.getParentFile().mkdirs();
		try {
			FileWriter writer = new FileWriter(list);
			try {
				for (String path : paths) {
					writer.write(path);
					writer.write('\n');
				}
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw new DropboxException("Cannot record deleted paths", e);
		}
	}

	/** Forgets that path and its parents were deleted, as they exist again. */
	private static void undelete(String path) throws DropboxException {
		Set<String> deleted = deletedPaths();
		boolean changed = false;
		for (String p = path; p.length() > 1; p = p.substring(0, Math.max(1, p.lastIndexOf('/')))) {
			changed |= deleted.remove(p.toLowerCase(Locale.US));
		}
		if (changed) {
			writeDeletedPaths(deleted);
		}
	}
}
