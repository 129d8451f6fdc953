/*
 * Serves book cover files and one SQLite table of book cover records through a content provider.
 * getUriForBookCover encodes a file path into a cover URI, and openFile decodes it back to open
 * that file read-only. Query, insert, update and delete all work on the single table through the
 * helper created in onCreate. Query and delete go through a strict query builder limited to the
 * mapped columns, and delete also removes each matched row's cover file from disk before removing
 * the rows.
 */
package com.cyvevo.appwidgets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.cyvevo.books.dataholder.CoverSizes;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;

public class CoverProvider extends ContentProvider {

	public static final String AUTHORITY = "fr.tea.ebookreader.decitre.appwidgets";
	private final static String DB_TABLE = "book_covers"; // 1-ый столбец
															// (_id) -
															// первичный ключ
	private final static String NAME_DB = "appwcover_info.db";
	private final static int VERSION_DB = 1;
	public static final Uri DATA_URI = Uri.parse("content://" + AUTHORITY + "/data");
	public static final String book_id = "book_id", author = "author", title = "title", cover_path = "cover_path",
			book_filepath = "book_filepath", time_opened = "time_opened", component_name = "component_name";
	/**
	 * Maps each exposed column to itself; with strict mode on, the query builder rejects a
	 * projection that names any other column.
	 */
	private static HashMap<String, String> coversProjectionMap = new HashMap<String, String>();

	static {
		coversProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		coversProjectionMap.put(book_id, book_id);
		coversProjectionMap.put(author, author);
		coversProjectionMap.put(title, title);
		coversProjectionMap.put(cover_path, cover_path);
		coversProjectionMap.put(book_filepath, book_filepath);
		coversProjectionMap.put(time_opened, time_opened);
		coversProjectionMap.put(component_name, component_name);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ParcelFileDescriptor file = null;
		try {
			// Reverses getUriForBookCover's encoding: the third path segment holds the file path
			// with each '/' turned into ';'. Any failure here, such as a short URI or a missing
			// file, falls back to the base ContentProvider, which throws FileNotFoundException.
			String filepath = uri.getPathSegments().get(2).replaceAll(";", "/");
			file = ParcelFileDescriptor.open(new File(filepath), ParcelFileDescriptor.MODE_READ_ONLY);
		} catch (Exception e) {
			e.printStackTrace();
			file = super.openFile(uri, mode);
		}
		return file;
	}

	public static Uri getUriForBookCover(CoverSizes sizes, String filepath) {
		// Slashes are swapped for ';' so the whole path stays one URI segment, e.g.
		// "/sdcard/c.jpg" becomes ";sdcard;c.jpg".
		filepath = filepath.replaceAll("/", ";");
		return Uri.parse("content://" + AUTHORITY + "/cover/" + sizes.toPartUriString() + "/" + filepath);
	}

	private class CoverInfoDbHelper extends SQLiteOpenHelper {

		public CoverInfoDbHelper(Context context) {
			super(context, NAME_DB, null, VERSION_DB);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + DB_TABLE + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ book_id + " INTEGER NOT NULL, " + author + " TEXT, " + title + " TEXT, " + cover_path + " TEXT, "
					+ book_filepath + " TEXT, " + time_opened + " INTEGER, " + component_name + " TEXT NOT NULL )");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private CoverInfoDbHelper mDbHelper;

	public boolean onCreate() {
		mDbHelper = new CoverInfoDbHelper(getContext());
		return true;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
		// Deletion runs only for a selection with exactly one '?' and exactly one argument; any
		// other shape touches nothing and returns 0.
		if (selection != null && selection.contains("?") && selectionArgs != null && selectionArgs.length == 1) {
			// With limit -1, "book_id=?" splits into ["book_id=", ""], giving a count of 1;
			// without the limit the trailing empty string is dropped and the count would be 0.
			int cntWhere = selection.split("\\?", -1).length - 1; // the array
			// contains empty
			// trailing
			// strings
			if (selectionArgs.length == cntWhere) {
				SQLiteDatabase db = mDbHelper.getWritableDatabase();
				SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
				qb.setStrict(true);
				qb.setProjectionMap(coversProjectionMap);
				qb.setTables(DB_TABLE);
				// Cover files are removed first, while the rows still exist to tell which files
				// they are.
				Cursor c = qb.query(mDbHelper.getWritableDatabase(), null, selection, selectionArgs, null, null, null, null);
				if (c != null) {
					int cover_ind = c.getColumnIndex(cover_path);
					if (c.moveToFirst())
						do {
							String fp = c.getString(cover_ind);
							if (!TextUtils.isEmpty(fp))
								(new File(fp)).delete();
						} while (c.moveToNext());
					c.close();
				}
				result = db.delete(DB_TABLE, selection, selectionArgs);
			}
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		return "*/*";
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		long rowId = db.insert(DB_TABLE, null, initialValues);
		// db.insert returns -1 on failure, so a failed insert still yields a URI, one ending in
		// -1.
		return Uri.parse("content://" + AUTHORITY + "/" + "appw_cover_info" + "/" + rowId);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setStrict(true);
		qb.setProjectionMap(coversProjectionMap);
		qb.setTables(DB_TABLE);
		return qb.query(mDbHelper.getWritableDatabase(), projection, selection, selectionArgs, null, null, sortOrder, null);
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
									 String[] whereArgs) {
		int result = 0;
		// Updates need exactly two '?' placeholders and exactly two arguments; any other shape
		// changes no rows and returns 0.
		if (where != null && where.contains("?") && whereArgs != null && whereArgs.length == 2) {
			int cntWhere = where.split("\\?", -1).length - 1; // the array
			// contains
			// empty
			// trailing
			// strings
			if (whereArgs.length == cntWhere) {
				SQLiteDatabase db = mDbHelper.getWritableDatabase();
				result = db.update(DB_TABLE, values, where, whereArgs);
			}
		}
		return result;
	}
}
