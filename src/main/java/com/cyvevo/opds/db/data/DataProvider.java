/*
 * Serves the OPDS data tables through a ContentProvider: each URI is matched to a code, the code
 * picks the table, and single-row URIs put an _id condition in front of the caller's selection.
 * Writes can run inside an immediate transaction with synchronous writes off, after which
 * observers of the URI are notified. Insert turns this on with the TRANSACTION value, while update
 * and delete turn it on with a non-null selectionArgs; applyBatch always wraps the whole batch.
 * The selection builder and the database field are instance state that every call reuses.
 */
package com.cyvevo.opds.db.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.cyvevo.opds.db.data.DataTables.Category;
import com.cyvevo.opds.db.data.DataTables.Entry;
import com.cyvevo.opds.db.data.DataTables.Feed;
import com.cyvevo.opds.db.data.DataTables.Link;
import com.cyvevo.opds.db.data.DataTables.Page;

import java.util.ArrayList;

public class DataProvider extends ContentProvider {
	
	/**
	 * Key a caller puts into the ContentValues given to insert to ask for the transaction and the
	 * change notification; insert removes it before writing.
	 */
	public static final String TRANSACTION ="transaction";
	private static final String _EQUALS_ = " = ";
	private static final String _AND_ = " AND ";
	private static final String PRAGMA_SYNCHRONOUS_OFF = "PRAGMA synchronous=OFF";
	private static final String BEGIN_IMMEDIATE_TRANSACTION = "begin immediate transaction";
	private static final String COMMIT_IMMEDIATE_TRANSACTION = "commit transaction";
	
	
	/**
	 * Collection codes are 100 and above and single-row codes are below 100; query, insert, update
	 * and delete tell the two kinds apart by comparing with URI_GROUP_DIR, so any new code must
	 * keep to these ranges.
	 */
	private static final int URI_GROUP_DIR = 100; 
	private static final int URI_FEED_DIR = 101; 
	private static final int URI_ENTRY_DIR = 102; 
	private static final int URI_CATEGORY_DIR = 104; 
	private static final int URI_LINK_DIR = 106; 
	
	private static final int URI_GROUP_ITEM = 50; 
	private static final int URI_FEED_ITEM = 51; 
	private static final int URI_ENTRY_ITEM = 52; 
	private static final int URI_CATEGORY_ITEM = 54; 
	private static final int URI_LINK_ITEM = 56; 
	
    /**
     * Each table gets a collection pattern (its table name) and a single-row pattern (the table
     * name plus a numeric id), both taken from DataTables.
     */
    static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    
    static {
    	sUriMatcher.addURI(DataTables.AUTHORITY, Page.TABLE_NAME, URI_GROUP_DIR);
    	sUriMatcher.addURI(DataTables.AUTHORITY, Page.TABLE_NAME + "/#", URI_GROUP_ITEM);
    	sUriMatcher.addURI(DataTables.AUTHORITY, Feed.TABLE_NAME, URI_FEED_DIR);
    	sUriMatcher.addURI(DataTables.AUTHORITY, Feed.TABLE_NAME + "/#", URI_FEED_ITEM);
    	sUriMatcher.addURI(DataTables.AUTHORITY, Entry.TABLE_NAME, URI_ENTRY_DIR);
    	sUriMatcher.addURI(DataTables.AUTHORITY, Entry.TABLE_NAME + "/#", URI_ENTRY_ITEM);
    	sUriMatcher.addURI(DataTables.AUTHORITY, Category.TABLE_NAME, URI_CATEGORY_DIR);
    	sUriMatcher.addURI(DataTables.AUTHORITY, Category.TABLE_NAME + "/#", URI_CATEGORY_ITEM);
    	sUriMatcher.addURI(DataTables.AUTHORITY, Link.TABLE_NAME, URI_LINK_DIR);
    	sUriMatcher.addURI(DataTables.AUTHORITY, Link.TABLE_NAME + "/#", URI_LINK_ITEM);
    }
    
    private DataDatabaseHelper mDatabaseHelper;
    private SQLiteDatabase mDb;
    
    /**
     * Shared by query, update and delete to build the WHERE clause; each call clears it first, so
     * its content never carries over between calls.
     */
    private StringBuilder mSelection = new StringBuilder();
	
	@Override
	public boolean onCreate() {
		// Only builds the helper; each operation opens the database later through
		// getWritableDatabase.
		mDatabaseHelper = new DataDatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		mSelection.setLength(0);
		int nType = sUriMatcher.match(uri);
		// Single-row URIs come here, and so do unmatched ones, since UriMatcher.NO_MATCH is -1.
		// For .../Entry/7 with selection "kind = 1" the clause becomes "_id = 7 AND kind = 1"; an
		// unmatched URI then throws IllegalArgumentException in getNormalTableName.
		if (nType < URI_GROUP_DIR) {
			String id = uri.getLastPathSegment();
			mSelection.append(BaseColumns._ID).append(_EQUALS_).append(id);
			if (!TextUtils.isEmpty(selection)) {
				mSelection.append(_AND_).append(selection);
			}
		} else if (!TextUtils.isEmpty(selection)) {
			mSelection.append(selection);
		}
		
		mDb = mDatabaseHelper.getWritableDatabase();
		mDb.setLockingEnabled(false);
		// With synchronous OFF, SQLite hands writes to the OS without waiting for them to reach
		// disk; the setting holds for this connection.
		mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
		// selectionArgs are not bound here, so the selection must carry its values inline; an
		// empty builder passes null, which selects every row.
		Cursor c = mDb.query(getNormalTableName(nType), projection, (mSelection.length() > 0) ? mSelection.toString() : null, null, null, null, sortOrder);
		
		// A non-null selectionArgs serves only as the signal to register the cursor for change
		// notifications on this URI.
		if (selectionArgs != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int nType = sUriMatcher.match(uri);
		
		// Inserting through a single-row URI or an unmatched one is rejected.
		if (nType < URI_GROUP_DIR) {
			throw new IllegalArgumentException("Wrong URI: " + uri); 
		}
		mDb = mDatabaseHelper.getWritableDatabase();
		// The key has to be removed before the insert because no table declares such a column; its
		// mere presence turns on the transaction and the notification.
		boolean bTransaction = values.containsKey(TRANSACTION);
		
		if (bTransaction) {
			values.remove(TRANSACTION);
			
			mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		}
		
		// SQLiteDatabase.insert returns -1 when it fails, so the returned URI then ends in /-1
		// instead of a row id.
		long id = mDb.insert(getNormalTableName(nType), null, values);
		
		if (bTransaction) {
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			
			getContext().getContentResolver().notifyChange(uri,  null);
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		mSelection.setLength(0);
		int nType = sUriMatcher.match(uri);
		if (nType < URI_GROUP_DIR) {
			String id = uri.getLastPathSegment();
			mSelection.append(BaseColumns._ID).append(_EQUALS_).append(id);
			if (!TextUtils.isEmpty(selection)) {
				mSelection.append(_AND_).append(selection);
			}
		} else if (!TextUtils.isEmpty(selection)) {
			mSelection.append(selection);
		}
		
		mDb = mDatabaseHelper.getWritableDatabase();
		
		// As in query, selectionArgs is not bound; here a non-null array only asks for the
		// immediate transaction and the change notification.
		if (selectionArgs != null) {
			mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		}
		int n = mDb.update(getNormalTableName(nType), values, (mSelection.length() > 0) ? mSelection.toString() : null, null);
		
		if (selectionArgs != null) {
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			
			getContext().getContentResolver().notifyChange(uri,  null);
		}
		return n;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		mSelection.setLength(0);
		int nType = sUriMatcher.match(uri);
		if (nType < URI_GROUP_DIR) {
			String id = uri.getLastPathSegment();
			mSelection.append(BaseColumns._ID).append(_EQUALS_).append(id);
			if (!TextUtils.isEmpty(selection)) {
				mSelection.append(_AND_).append(selection);
			}
		} else if (!TextUtils.isEmpty(selection)) {
			mSelection.append(selection);
		}
		
		mDb = mDatabaseHelper.getWritableDatabase();
		
		// Same rule as update. With a collection URI and an empty selection, the null WHERE
		// deletes every row of the table.
		if (selectionArgs != null) {
			mDb.setLockingEnabled(false);
			mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
			mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		}
		int n = mDb.delete(getNormalTableName(nType), (mSelection.length() > 0) ? mSelection.toString() : null, null);
		
		if (selectionArgs != null) {
			mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
			
			getContext().getContentResolver().notifyChange(uri,  null);
		}
		return n;
	}
	
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		// super.applyBatch hands each operation to this provider's insert, update or delete, so
		// all of them run inside this single immediate transaction.
		mDb = mDatabaseHelper.getWritableDatabase();
		
		mDb.setLockingEnabled(false);
		mDb.execSQL(PRAGMA_SYNCHRONOUS_OFF);
		mDb.execSQL(BEGIN_IMMEDIATE_TRANSACTION);
		ContentProviderResult[] result = super.applyBatch(operations);
		mDb.execSQL(COMMIT_IMMEDIATE_TRANSACTION);
		
		return result;
	}
	
	/**
	 * Maps both the collection code and the single-row code of a table to the same table name; any
	 * other code, NO_MATCH included, throws IllegalArgumentException.
	 */
	private String getNormalTableName(int nUriCode) {
		String tableName;
		switch (nUriCode) {
		case URI_GROUP_DIR:
		case URI_GROUP_ITEM:
			tableName = Page.TABLE_NAME;
			break;
		case URI_FEED_DIR:
		case URI_FEED_ITEM:
			tableName = Feed.TABLE_NAME;
			break;
		case URI_ENTRY_DIR:
		case URI_ENTRY_ITEM:
			tableName = Entry.TABLE_NAME;
			break;
		case URI_CATEGORY_DIR:
		case URI_CATEGORY_ITEM:
			tableName = Category.TABLE_NAME;
			break;
		case URI_LINK_DIR:
		case URI_LINK_ITEM:
			tableName = Link.TABLE_NAME;
			break;
		default:
			throw new IllegalArgumentException("Wrong match: " + nUriCode); 
		}
		return tableName;
	}
}
