/*
 * Stand-in for the natives of PbrlObjectsCache: the cover cache as a SQLite file of byte arrays
 * by key, at the cache file name the Java side gives.
 */
package com.cyvevo.shadows;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.cyvevo.books.dataholder.PbrlObjectsCache")
public class ShadowPbrlObjectsCache {

	private static final Map<Integer, SQLiteDatabase> sCaches = new HashMap<Integer, SQLiteDatabase>();
	private static int sNextHandle = 1;

	@Resetter
	public static synchronized void reset() {
		for (SQLiteDatabase db : sCaches.values())
			if (db != null)
				db.close();
		sCaches.clear();
	}

	private static synchronized SQLiteDatabase cache(int ptr) {
		SQLiteDatabase db = sCaches.get(ptr);
		if (db == null)
			throw new IllegalStateException("cache " + ptr + " is not initialised");
		return db;
	}

	@Implementation
	protected int create0() {
		synchronized (ShadowPbrlObjectsCache.class) {
			sCaches.put(sNextHandle, null);
			return sNextHandle++;
		}
	}

	@Implementation
	protected boolean init0(int ptr, String cacheFileName, int cacheSizeMb) {
		File parent = new File(cacheFileName).getParentFile();
		if (parent != null)
			parent.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(cacheFileName, null);
		db.execSQL("CREATE TABLE IF NOT EXISTS objects (key TEXT PRIMARY KEY, value BLOB, compression INTEGER)");
		synchronized (ShadowPbrlObjectsCache.class) {
			SQLiteDatabase old = sCaches.put(ptr, db);
			if (old != null)
				old.close();
		}
		return true;
	}

	@Implementation
	protected boolean put0(int ptr, String key, byte[] value, int compression) {
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		cv.put("compression", compression);
		return cache(ptr).insertWithOnConflict("objects", null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
	}

	@Implementation
	protected byte[] get0(int ptr, String key) {
		Cursor c = cache(ptr).rawQuery("SELECT value FROM objects WHERE key = ?", new String[]{key});
		try {
			return c.moveToFirst() ? c.getBlob(0) : null;
		} finally {
			c.close();
		}
	}

	@Implementation
	protected boolean exist0(int ptr, String key) {
		Cursor c = cache(ptr).rawQuery("SELECT 1 FROM objects WHERE key = ?", new String[]{key});
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}

	@Implementation
	protected boolean delete0(int ptr, String key) {
		return cache(ptr).delete("objects", "key = ?", new String[]{key}) > 0;
	}

	@Implementation
	protected boolean flash0(int ptr) {
		return true;
	}

	@Implementation
	protected boolean removeEmptyData0(int ptr) {
		cache(ptr).delete("objects", "value IS NULL OR length(value) = 0", null);
		return true;
	}

	@Implementation
	protected void release0(int ptr) {
		SQLiteDatabase db;
		synchronized (ShadowPbrlObjectsCache.class) {
			db = sCaches.remove(ptr);
		}
		if (db != null)
			db.close();
	}
}
