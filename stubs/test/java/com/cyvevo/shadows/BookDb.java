/*
 * Stand-in for the native book database library (pbbookshelf_jni): the book database in SQLite at
 * the path the Java side gives, the selections the library asks for (filters, sortings, tag
 * filters and search sent as the Java enums' ordinals), tags, JSON export and import, and the
 * per-book files of cloud sync, named by their content. Used by the shadows of JniDbServer, JniBookScanner and GlobalUtils.
 */
package com.cyvevo.shadows;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyvevo.books.sync.Sync;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.SortDirection;
import com.cyvevo.bookshelf.lib.SortType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BookDb {

	/** Book formats the scanner takes, by extension, with their MIME types. */
	static final Map<String, String> FORMATS = new LinkedHashMap<String, String>();
	static {
		FORMATS.put("epub", "application/epub+zip");
		FORMATS.put("fb2", "application/x-fictionbook+xml");
		FORMATS.put("pdf", "application/pdf");
		FORMATS.put("txt", "text/plain");
		FORMATS.put("rtf", "application/rtf");
		FORMATS.put("html", "text/html");
		FORMATS.put("htm", "text/html");
		FORMATS.put("mobi", "application/x-mobipocket-ebook");
		FORMATS.put("djvu", "image/vnd.djvu");
		FORMATS.put("doc", "application/msword");
	}

	private static final Map<String, SQLiteDatabase> sOpen = new HashMap<String, SQLiteDatabase>();
	private static final Map<String, Integer> sUsers = new HashMap<String, Integer>();

	final String path;
	final SQLiteDatabase db;

	/** Selection being built: WHERE parts with their arguments, ORDER BY parts. */
	private final List<String> mWhere = new ArrayList<String>();
	private final List<String> mArgs = new ArrayList<String>();
	private final List<String> mOrder = new ArrayList<String>();
	/** Ids changed by the last import or sync. */
	private long[] mUpdated = new long[0];

	private BookDb(String path, SQLiteDatabase db) {
		this.path = path;
		this.db = db;
	}

	/**
	 * Opens (creating when missing) the database file; every handle on one file shares one
	 * connection pool. Returns null when the file cannot be opened.
	 */
	static synchronized BookDb open(String path) {
		SQLiteDatabase db = sOpen.get(path);
		if (db == null || !db.isOpen()) {
			try {
				File parent = new File(path).getParentFile();
				if (parent != null)
					parent.mkdirs();
				db = SQLiteDatabase.openOrCreateDatabase(path, null);
			} catch (RuntimeException e) {
				return null;
			}
			createSchema(db);
			sOpen.put(path, db);
			sUsers.put(path, 0);
		}
		sUsers.put(path, sUsers.get(path) + 1);
		return new BookDb(path, db);
	}

	synchronized void close() {
		synchronized (BookDb.class) {
			int users = sUsers.get(path) - 1;
			sUsers.put(path, users);
			if (users == 0) {
				sOpen.remove(path).close();
			}
		}
	}

	static void createSchema(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY AUTOINCREMENT, hash TEXT UNIQUE,"
				+ " title TEXT, author TEXT, annotation TEXT, publisher TEXT, mime TEXT, time_added INTEGER NOT NULL DEFAULT 0,"
				+ " time_opened INTEGER NOT NULL DEFAULT 0, favorite INTEGER NOT NULL DEFAULT 0, hidden INTEGER NOT NULL DEFAULT 0,"
				+ " errors INTEGER NOT NULL DEFAULT 0, complete REAL NOT NULL DEFAULT 0, modified INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS files (path TEXT PRIMARY KEY, book_id INTEGER NOT NULL,"
				+ " size INTEGER NOT NULL, mtime INTEGER NOT NULL)");
		db.execSQL("CREATE TABLE IF NOT EXISTS tag_pairs (book_id INTEGER NOT NULL, name TEXT NOT NULL, value TEXT,"
				+ " PRIMARY KEY (book_id, name))");
	}

	// ---------------------------------------------------------------- selection

	void startSelection() {
		mWhere.clear();
		mArgs.clear();
		mOrder.clear();
		mWhere.add("b.hidden = 0");
	}

	void addFilter(int filterType, int filterOp, String value) {
		switch (FilterType.values()[filterType]) {
			case DIRECTORY:
				String dir = value.endsWith("/") ? value : value + "/";
				mWhere.add("EXISTS (SELECT 1 FROM files f WHERE f.book_id = b._id AND substr(f.path, 1, ?) = ?)");
				mArgs.add(Integer.toString(dir.length()));
				mArgs.add(dir);
				break;
			case FAVORITE:
				mWhere.add("b.favorite = 1");
				break;
			case WAS_OPEND:
				mWhere.add("b.time_opened > 0");
				break;
		}
	}

	void addTagFilter(String name, String value) {
		mWhere.add("EXISTS (SELECT 1 FROM tag_pairs t WHERE t.book_id = b._id AND t.name = ? AND t.value = ?)");
		mArgs.add(name);
		mArgs.add(value);
	}

	void addSorting(int sortType, int sortDir) {
		String column;
		switch (SortType.values()[sortType]) {
			case AUTHOR:
				column = "b.author COLLATE NOCASE";
				break;
			case TIME_ADDED:
				column = "b.time_added";
				break;
			case TIME_OPENED:
				column = "b.time_opened";
				break;
			default:
				column = "b.title COLLATE NOCASE";
				break;
		}
		mOrder.add(column + (SortDirection.values()[sortDir] == SortDirection.DES ? " DESC" : " ASC"));
	}

	void setSearch(String text) {
		if (text != null && text.trim().length() > 0) {
			mWhere.add("(b.title LIKE ? OR b.author LIKE ?)");
			String like = "%" + text.trim() + "%";
			mArgs.add(like);
			mArgs.add(like);
		}
	}

	private String whereClause() {
		StringBuilder sb = new StringBuilder();
		for (String w : mWhere) {
			sb.append(sb.length() == 0 ? " WHERE " : " AND ").append(w);
		}
		return sb.toString();
	}

	long[] selectionIds(int from, int count) {
		StringBuilder order = new StringBuilder();
		for (String o : mOrder)
			order.append(order.length() == 0 ? " ORDER BY " : ", ").append(o);
		order.append(order.length() == 0 ? " ORDER BY " : ", ").append("b._id");
		List<String> args = new ArrayList<String>(mArgs);
		args.add(Integer.toString(count));
		args.add(Integer.toString(from));
		Cursor c = db.rawQuery("SELECT b._id FROM books b" + whereClause() + order + " LIMIT ? OFFSET ?",
				args.toArray(new String[0]));
		try {
			long[] ids = new long[c.getCount()];
			for (int i = 0; c.moveToNext(); i++)
				ids[i] = c.getLong(0);
			return ids;
		} finally {
			c.close();
		}
	}

	int selectionCount() {
		Cursor c = db.rawQuery("SELECT count(*) FROM books b" + whereClause(), mArgs.toArray(new String[0]));
		try {
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			c.close();
		}
	}

	// ---------------------------------------------------------------- books and tags

	/**
	 * The books in the order of ids; unknown ids are left out. pairNames chooses the tag pairs
	 * each book carries (null: none).
	 */
	BookT[] books(long[] ids, String[] pairNames) {
		List<BookT> list = new ArrayList<BookT>();
		for (long id : ids) {
			Cursor c = db.rawQuery("SELECT title, author, annotation, publisher, mime, hash, time_added, time_opened,"
					+ " favorite, hidden, errors, complete FROM books WHERE _id = ?", new String[]{Long.toString(id)});
			try {
				if (!c.moveToFirst())
					continue;
				Map<String, String> pairs = new HashMap<String, String>();
				if (pairNames != null)
					for (String name : pairNames) {
						String v = pair(id, name);
						if (v != null)
							pairs.put(name, v);
					}
				list.add(new BookT(id, c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
						paths(id), c.getString(5), c.getLong(6), c.getLong(7), c.getInt(8) != 0, c.getInt(9) != 0,
						c.getInt(10), c.getFloat(11), pairs));
			} finally {
				c.close();
			}
		}
		return list.toArray(new BookT[0]);
	}

	String[] paths(long id) {
		Cursor c = db.rawQuery("SELECT path FROM files WHERE book_id = ? ORDER BY rowid", new String[]{Long.toString(id)});
		try {
			String[] paths = new String[c.getCount()];
			for (int i = 0; c.moveToNext(); i++)
				paths[i] = c.getString(0);
			return paths;
		} finally {
			c.close();
		}
	}

	String pair(long id, String name) {
		Cursor c = db.rawQuery("SELECT value FROM tag_pairs WHERE book_id = ? AND name = ?",
				new String[]{Long.toString(id), name});
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private Map<String, String> allPairs(long id) {
		Map<String, String> pairs = new HashMap<String, String>();
		Cursor c = db.rawQuery("SELECT name, value FROM tag_pairs WHERE book_id = ?", new String[]{Long.toString(id)});
		try {
			while (c.moveToNext())
				pairs.put(c.getString(0), c.getString(1));
		} finally {
			c.close();
		}
		return pairs;
	}

	/**
	 * Stores a tag given by its native ordinal; the book counts as modified now.
	 */
	boolean setTag(long id, int nativeOrdinal, String value) {
		BookTags tag = fromNativeOrdinal(nativeOrdinal);
		if (tag == null)
			return false;
		ContentValues cv = new ContentValues();
		switch (tag) {
			case TAG_TITLE:
				cv.put("title", value);
				break;
			case TAG_AUTHORS:
				cv.put("author", value);
				break;
			case TAG_ANNOTATION:
				cv.put("annotation", value);
				break;
			case TAG_PUBLISHER:
				cv.put("publisher", value);
				break;
			case TAG_IS_FAVORITE:
				cv.put("favorite", BookT.isTrue(value) ? 1 : 0);
				break;
			case TAG_TIME_OPENED:
				cv.put("time_opened", parseLong(value));
				break;
			case TAG_HIDE:
				cv.put("hidden", BookT.isTrue(value) ? 1 : 0);
				break;
			case TAG_ERRORS:
				cv.put("errors", parseLong(value));
				break;
			case TAG_COMPLETE:
				cv.put("complete", parseFloat(value));
				break;
		}
		cv.put("modified", System.currentTimeMillis());
		return db.update("books", cv, "_id = ?", new String[]{Long.toString(id)}) == 1;
	}

	/**
	 * Stores a free tag pair; a null value removes it.
	 */
	boolean setTagPair(long id, String name, String value) {
		if (!exists(id))
			return false;
		if (value == null) {
			db.delete("tag_pairs", "book_id = ? AND name = ?", new String[]{Long.toString(id), name});
		} else {
			ContentValues cv = new ContentValues();
			cv.put("book_id", id);
			cv.put("name", name);
			cv.put("value", value);
			db.insertWithOnConflict("tag_pairs", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
		}
		ContentValues m = new ContentValues();
		m.put("modified", System.currentTimeMillis());
		db.update("books", m, "_id = ?", new String[]{Long.toString(id)});
		return true;
	}

	private boolean exists(long id) {
		Cursor c = db.rawQuery("SELECT 1 FROM books WHERE _id = ?", new String[]{Long.toString(id)});
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	long bookIdOfPath(String path) {
		Cursor c = db.rawQuery("SELECT book_id FROM files WHERE path = ?", new String[]{path});
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	long bookIdOfHash(String hash) {
		Cursor c = db.rawQuery("SELECT _id FROM books WHERE hash = ?", new String[]{hash});
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Forgets a file; a book left without files goes with it. False when the file was unknown.
	 */
	boolean fileWasDeleted(String path) {
		long id = bookIdOfPath(path);
		if (id == 0)
			return false;
		db.delete("files", "path = ?", new String[]{path});
		if (paths(id).length == 0) {
			db.delete("tag_pairs", "book_id = ?", new String[]{Long.toString(id)});
			db.delete("books", "_id = ?", new String[]{Long.toString(id)});
		}
		return true;
	}

	/**
	 * Preinstalled books found in the database become favorites marked "tea.preinstalled". True
	 * when all of them were found.
	 */
	boolean booksWasPreinstalled(String[] paths) {
		boolean all = true;
		for (String p : paths) {
			long id = bookIdOfPath(p);
			if (id == 0) {
				all = false;
				continue;
			}
			setTag(id, BookTags.TAG_IS_FAVORITE.getNativeOrdinal(), "1");
			setTagPair(id, "tea.preinstalled", "1");
		}
		return all;
	}

	// ---------------------------------------------------------------- scanning

	/**
	 * Adds or refreshes one book file. Returns {book id, 1 when the book is new}, or null when the
	 * file cannot be read.
	 */
	long[] addFile(File file) {
		String path = file.getAbsolutePath();
		long size = file.length();
		long mtime = file.lastModified();
		Cursor c = db.rawQuery("SELECT book_id FROM files WHERE path = ? AND size = ? AND mtime = ?",
				new String[]{path, Long.toString(size), Long.toString(mtime)});
		try {
			if (c.moveToFirst())
				return new long[]{c.getLong(0), 0};
		} finally {
			c.close();
		}
		String hash = md5(file);
		if (hash == null)
			return null;
		long id = bookIdOfHash(hash);
		boolean isNew = id == 0;
		if (isNew) {
			BookMeta meta = BookMeta.read(file);
			ContentValues cv = new ContentValues();
			cv.put("hash", hash);
			cv.put("title", meta.title);
			cv.put("author", meta.author);
			cv.put("annotation", meta.annotation);
			cv.put("publisher", meta.publisher);
			cv.put("mime", FORMATS.get(extension(file.getName())));
			cv.put("time_added", System.currentTimeMillis());
			id = db.insert("books", null, cv);
			if (id < 0)
				return null;
		}
		long old = bookIdOfPath(path);
		ContentValues fv = new ContentValues();
		fv.put("path", path);
		fv.put("book_id", id);
		fv.put("size", size);
		fv.put("mtime", mtime);
		db.insertWithOnConflict("files", null, fv, SQLiteDatabase.CONFLICT_REPLACE);
		if (old != 0 && old != id && paths(old).length == 0) {
			db.delete("tag_pairs", "book_id = ?", new String[]{Long.toString(old)});
			db.delete("books", "_id = ?", new String[]{Long.toString(old)});
		}
		return new long[]{id, isNew ? 1 : 0};
	}

	/**
	 * Drops the known files below root that are gone from the disk.
	 */
	void dropMissingFiles(String root) {
		String dir = root.endsWith("/") ? root : root + "/";
		List<String> gone = new ArrayList<String>();
		Cursor c = db.rawQuery("SELECT path FROM files WHERE substr(path, 1, ?) = ?",
				new String[]{Integer.toString(dir.length()), dir});
		try {
			while (c.moveToNext())
				if (!new File(c.getString(0)).exists())
					gone.add(c.getString(0));
		} finally {
			c.close();
		}
		for (String p : gone)
			fileWasDeleted(p);
	}

	static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
	}

	static boolean isBook(File file) {
		return file.isFile() && FORMATS.containsKey(extension(file.getName()));
	}

	static String md5(File file) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream in = new FileInputStream(file);
			try {
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0; )
					md.update(buf, 0, n);
			} finally {
				in.close();
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return null;
		}
	}

	// ---------------------------------------------------------------- export, import and sync

	private JSONObject toJson(long id) throws JSONException {
		Cursor c = db.rawQuery("SELECT hash, title, author, annotation, publisher, time_opened, favorite, hidden, errors,"
				+ " complete, modified FROM books WHERE _id = ?", new String[]{Long.toString(id)});
		try {
			if (!c.moveToFirst())
				return null;
			JSONObject o = new JSONObject();
			o.put("hash", c.getString(0));
			o.put("title", c.getString(1));
			o.put("author", c.getString(2));
			o.put("annotation", c.getString(3));
			o.put("publisher", c.getString(4));
			o.put("time_opened", c.getLong(5));
			o.put("favorite", c.getInt(6) != 0);
			o.put("hidden", c.getInt(7) != 0);
			o.put("errors", c.getInt(8));
			o.put("complete", c.getDouble(9));
			o.put("modified", c.getLong(10));
			JSONArray paths = new JSONArray();
			for (String p : paths(id))
				paths.put(p);
			o.put("paths", paths);
			o.put("tags", new JSONObject(allPairs(id)));
			return o;
		} finally {
			c.close();
		}
	}

	/**
	 * Applies an entry to the book of the same hash, or of one of its paths. Returns the book id,
	 * or 0 when the book is not here.
	 */
	private long applyJson(JSONObject o) throws JSONException {
		long id = bookIdOfHash(o.optString("hash"));
		JSONArray paths = o.optJSONArray("paths");
		for (int i = 0; id == 0 && paths != null && i < paths.length(); i++)
			id = bookIdOfPath(paths.getString(i));
		if (id == 0)
			return 0;
		ContentValues cv = new ContentValues();
		for (String key : new String[]{"title", "author", "annotation", "publisher"})
			if (o.has(key) && !o.isNull(key))
				cv.put(key, o.getString(key));
		cv.put("time_opened", o.optLong("time_opened"));
		cv.put("favorite", o.optBoolean("favorite") ? 1 : 0);
		cv.put("hidden", o.optBoolean("hidden") ? 1 : 0);
		cv.put("errors", o.optInt("errors"));
		cv.put("complete", o.optDouble("complete", 0));
		cv.put("modified", o.optLong("modified", System.currentTimeMillis()));
		db.update("books", cv, "_id = ?", new String[]{Long.toString(id)});
		JSONObject tags = o.optJSONObject("tags");
		if (tags != null) {
			JSONArray names = tags.names();
			for (int i = 0; names != null && i < names.length(); i++) {
				ContentValues tv = new ContentValues();
				tv.put("book_id", id);
				tv.put("name", names.getString(i));
				tv.put("value", tags.getString(names.getString(i)));
				db.insertWithOnConflict("tag_pairs", null, tv, SQLiteDatabase.CONFLICT_REPLACE);
			}
		}
		return id;
	}

	private List<Long> modifiedIds() {
		List<Long> ids = new ArrayList<Long>();
		Cursor c = db.rawQuery("SELECT _id FROM books WHERE modified > 0 ORDER BY _id", null);
		try {
			while (c.moveToNext())
				ids.add(c.getLong(0));
		} finally {
			c.close();
		}
		return ids;
	}

	/**
	 * Writes the reading data of every modified book to the file given, as the settings screen's
	 * export asks (its folder made, the file new). Returns 0, 0xFF when no book was modified (no
	 * file written), or -1.
	 */
	int exportModified(String file) {
		try {
			JSONArray books = new JSONArray();
			for (long id : modifiedIds())
				books.put(toJson(id));
			if (books.length() == 0)
				return 0xFF;
			JSONObject root = new JSONObject();
			root.put("books", books);
			write(new File(file), root.toString(1));
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * Reads an export file back; the ids of the books found here are kept for getUpdateBooksIds.
	 */
	boolean importBooks(String file) {
		try {
			JSONArray books = new JSONObject(read(new File(file))).getJSONArray("books");
			List<Long> updated = new ArrayList<Long>();
			db.beginTransaction();
			try {
				for (int i = 0; i < books.length(); i++) {
					long id = applyJson(books.getJSONObject(i));
					if (id != 0)
						updated.add(id);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			mUpdated = toArray(updated);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	long[] updatedIds() {
		return mUpdated;
	}

	/**
	 * One file per book in the sync folder, named by the MD5 of its content, so that a change made
	 * anywhere gives the file a new name. Of the files that came from the server (NONE,
	 * WAS_DOWNLOADED), a book's newest one updates the book when it is newer, and its older ones
	 * are marked NEED_DELETE; a book changed here later than its newest file is written under a
	 * new name, marked NEED_UPLOAD, and the file it supersedes is marked NEED_DELETE.
	 */
	Sync[] booksSync(String folder, Sync[] files) {
		Map<String, Sync> result = new LinkedHashMap<String, Sync>();
		List<Long> updated = new ArrayList<Long>();
		// by book hash: the newest file and its content
		Map<String, String> names = new HashMap<String, String>();
		Map<String, JSONObject> newest = new HashMap<String, JSONObject>();
		try {
			for (Sync s : files) {
				String name = s.getFilepath();
				result.put(name, s);
				if (s.getOperation() != Sync.Operation.NONE && s.getOperation() != Sync.Operation.WAS_DOWNLOADED)
					continue;
				File f = new File(folder, name);
				if (!f.isFile())
					continue;
				JSONObject o = new JSONObject(read(f));
				String hash = o.optString("hash");
				JSONObject last = newest.get(hash);
				if (last != null && last.optLong("modified") >= o.optLong("modified")) {
					result.put(name, new Sync(name, Sync.Operation.NEED_DELETE));
					continue;
				}
				if (last != null)
					result.put(names.get(hash), new Sync(names.get(hash), Sync.Operation.NEED_DELETE));
				names.put(hash, name);
				newest.put(hash, o);
			}
			for (Map.Entry<String, JSONObject> e : newest.entrySet()) {
				long id = bookIdOfHash(e.getKey());
				if (id != 0 && e.getValue().optLong("modified") > modifiedOf(id) && applyJson(e.getValue()) != 0)
					updated.add(id);
			}
			for (long id : modifiedIds()) {
				JSONObject o = toJson(id);
				String hash = o.getString("hash");
				JSONObject last = newest.get(hash);
				if (last == null || last.optLong("modified") < o.getLong("modified")) {
					File f = new File(folder, hash + ".new");
					write(f, o.toString());
					String name = md5(f);
					if (!f.renameTo(new File(folder, name)))
						return null;
					result.put(name, new Sync(name, Sync.Operation.NEED_UPLOAD));
					if (last != null)
						result.put(names.get(hash), new Sync(names.get(hash), Sync.Operation.NEED_DELETE));
				}
			}
		} catch (Exception e) {
			return null;
		}
		mUpdated = toArray(updated);
		return result.values().toArray(new Sync[0]);
	}

	private long modifiedOf(long id) {
		Cursor c = db.rawQuery("SELECT modified FROM books WHERE _id = ?", new String[]{Long.toString(id)});
		try {
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Returns null for an unknown native ordinal.
	 */
	private static BookTags fromNativeOrdinal(int nativeOrdinal) {
		for (BookTags t : BookTags.values())
			if (t.getNativeOrdinal() == nativeOrdinal)
				return t;
		return null;
	}

	private static long[] toArray(List<Long> list) {
		long[] a = new long[list.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = list.get(i);
		return a;
	}

	private static long parseLong(String value) {
		try {
			return value == null ? 0 : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static float parseFloat(String value) {
		try {
			return value == null ? 0 : Float.parseFloat(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String read(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private static void write(File f, String text) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} finally {
			out.close();
		}
	}
}
