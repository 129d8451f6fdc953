/*
 * Opens the SQLite database opds_data.db at schema version 2 and hands both creation and upgrades
 * to the DataTables classes, each of which builds or migrates its own table.
 */
package com.cyvevo.opds.db.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DataDatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "opds_data.db";
	private static final int DATABASE_VERSION = 2;

	public DataDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		DataTables.Page.onCreate(db);
		DataTables.Feed.onCreate(db);
		DataTables.Entry.onCreate(db);
		DataTables.Category.onCreate(db);
		DataTables.Link.onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this when the stored version is older than DATABASE_VERSION;
		// every table gets the same old and new numbers and decides its own migration.
		DataTables.Page.onUpgrade(db, oldVersion, newVersion);
		DataTables.Feed.onUpgrade(db, oldVersion, newVersion);
		DataTables.Entry.onUpgrade(db, oldVersion, newVersion);
		DataTables.Category.onUpgrade(db, oldVersion, newVersion);
		DataTables.Link.onUpgrade(db, oldVersion, newVersion);
	}
}
