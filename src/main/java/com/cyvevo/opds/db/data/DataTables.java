/*
 * Defines the schema and content URIs of the OPDS data store, with one nested class per table
 * holding its table name, column names, content URI and creation SQL. DataProvider matches these
 * table names in incoming URIs to choose the table. Each class offers static onCreate and
 * onUpgrade hooks that run that table's DDL on a given database. Reference columns such as
 * _pageId, _feedId, _entryId and _catalogId are integers that default to -1 when an insert leaves
 * them out.
 */
package com.cyvevo.opds.db.data;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.cyvevo.opds.model.HrefType;
import com.cyvevo.opds.model.LinkType;

public class DataTables {
	
	/**
	 * Every CONTENT_URI below is built from this authority, and DataProvider's URI patterns use it
	 * as well.
	 */
	public static final String AUTHORITY = "fr.tea.ebookreader.decitre.opds.provider.opds_data";
	
	/**
	 * Holds the collection URI of each of the five tables.
	 */
	public static final Uri[] CONTENT_URIS = new Uri[]{Link.CONTENT_URI, Category.CONTENT_URI, Entry.CONTENT_URI, Feed.CONTENT_URI, Page.CONTENT_URI };

	public static final class Page {
		public static final String TABLE_NAME = "Page";
		
		/**
		 * DataProvider resolves this URI to the whole Page table; adding "/" and a row id, as in
		 * .../Page/3, addresses a single row.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		
		/**
		 * Every table names its key "_id", the same name as BaseColumns._ID, which DataProvider
		 * uses to build the condition for single-row URIs.
		 */
		public static final String ID = "_id";
		public static final String _CATALOG_ID = "_catalogId";
		public static final String _PAGE_ID = "_pageId";
		public static final String URL = "url";
		public static final String NEXT = "next";
		public static final String STATE = "state";
		
		/**
		 * Values for the STATE column; the column defaults to 0, which is STATE_IDLE, so a row
		 * inserted without a state starts idle.
		 */
		public static final int STATE_IDLE = 0;
		public static final int STATE_PREPARED = 1;
		public static final int STATE_STARTED = 2;
		public static final int STATE_COMPLETED = 3;
		public static final int STATE_FAILED = 4;
		public static final int STATE_UNAUTORIZED = 5;
		
		
        /**
         * Built once when the class loads; NEXT defaults to 0 and the two id columns default to -1
         * when an insert leaves them out.
         */
        private static final String CREATE_TABLE = new StringBuilder()
        	.append("create table ").append(TABLE_NAME)
        	.append(" (")
        		.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
        		.append(URL).append(" TEXT, ")
        		.append(NEXT).append(" INTEGER DEFAULT 0, ")
        		.append(_CATALOG_ID).append(" INTEGER DEFAULT -1, ")
        		.append(_PAGE_ID).append(" INTEGER DEFAULT -1, ")
        		.append(STATE).append(" INTEGER DEFAULT 0")
        	.append(");").toString();
        
        /**
         * Uses plain "create table", so SQLite fails if the table already exists; call it only on
         * a database that lacks this table.
         */
        public static void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        /**
         * Has no steps, so a schema version change leaves the Page table as it is.
         */
        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	
        }
    }
	
	public static final class Feed {
		public static final String TABLE_NAME = "Feed";
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		
		public static final String ID = "_id";
		public static final String _PAGE_ID = "_pageId";
		public static final String URL = "url";
		public static final String TITLE = "title";
		public static final String TITLE_TAG_CONTAINS = "titleTagContains";
		
        private static final String CREATE_TABLE = new StringBuilder()
	    	.append("create table ").append(TABLE_NAME)
	    	.append(" (")
	    		.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
	    		.append(URL).append(" TEXT, ")
	    		.append(TITLE).append(" TEXT, ")
	    		.append(TITLE_TAG_CONTAINS).append(" INTEGER DEFAULT 0, ")
	    		.append(_PAGE_ID).append(" INTEGER DEFAULT -1")
	    	.append(");").toString();
		
		public static void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	
        }
	}
	
	public static final class Entry {
		public static final String TABLE_NAME = "Entry";
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		
		public static final String ID = "_id";
		public static final String _CATALOG_ID = "_catalogId";
		public static final String _FEED_ID = "_feedId";
		public static final String _PAGE_ID = "_pageId";
		public static final String TITLE = "title";
		public static final String TITLE_TAG_CONTAINS = "titleTagContains";
		public static final String CONTENT = "content";
		public static final String CONTENT_TAG_CONTAINS = "contentTagContains";
		public static final String THUMBNAIL = "thumbnail";
		public static final String IMAGE = "image";
		public static final String HOST = "host";
		public static final String AUTHORS = "authors";
		public static final String INFO_FORMATS = "infoFormats";
		public static final String MIME_TYPE_FORMATS = "mimeTypeFormats";
		public static final String ISBNS = "isbns";
		public static final String EXTENTS = "extents";
		public static final String CATEGORIES = "categories";
		public static final String PRICE = "price";
		public static final String LANGUAGE = "language";
		public static final String RIGHTS = "rights";
		public static final String CONTRIBUTOR = "contributor";
		public static final String PUBLISHER = "publisher";
		/**
		 * The stored column name is "publicshed", and queries must use that spelling.
		 */
		public static final String PUBLISHED = "publicshed";
		public static final String ISSUED = "issued";
		public static final String KIND = "kind";
		
		/**
		 * Values for the KIND column; rows inserted without a kind get KIND_NONE (-1) through the
		 * column default.
		 */
		public static final int KIND_NONE = -1;
		public static final int KIND_FEED = 0;
		public static final int KIND_BOOK = 1;
		
		
        /**
         * The schema built for a new database already includes PUBLISHER, so onUpgrade adds that
         * column only to databases created before version 2.
         */
        private static final String CREATE_TABLE = new StringBuilder()
		    .append("create table ").append(TABLE_NAME)
		    .append(" (")
		    	.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
		    	.append(TITLE).append(" TEXT, ")
		    	.append(TITLE_TAG_CONTAINS).append(" INTEGER DEFAULT 0, ")
		    	.append(CONTENT).append(" TEXT, ")
		    	.append(CONTENT_TAG_CONTAINS).append(" INTEGER DEFAULT 0, ")
		    	.append(THUMBNAIL).append(" TEXT, ")
		    	.append(IMAGE).append(" TEXT, ")
		    	.append(HOST).append(" TEXT, ")
		    	.append(LANGUAGE).append(" TEXT, ")
		    	.append(RIGHTS).append(" TEXT, ")
		    	.append(CONTRIBUTOR).append(" TEXT, ")
		    	.append(PUBLISHER).append(" TEXT, ")
		    	.append(PUBLISHED).append(" TEXT, ")
		    	.append(ISSUED).append(" TEXT, ")
		    	.append(KIND).append(" INTEGER DEFAULT ").append(KIND_NONE).append(", ")
		    	.append(AUTHORS).append(" TEXT, ")
		    	.append(INFO_FORMATS).append(" TEXT, ")
		    	.append(MIME_TYPE_FORMATS).append(" TEXT, ")
		    	.append(ISBNS).append(" TEXT, ")
		    	.append(EXTENTS).append(" TEXT, ")
		    	.append(CATEGORIES).append(" TEXT, ")
		    	.append(PRICE).append(" TEXT, ")
		    	.append(_CATALOG_ID).append(" INTEGER DEFAULT -1, ")
		    	.append(_FEED_ID).append(" INTEGER DEFAULT -1, ")
		    	.append(_PAGE_ID).append(" INTEGER DEFAULT -1")
		    .append(");").toString();
		
        public static void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	// Upgrading from version 1 adds the publisher column, while upgrading from version 2
        	// or later runs nothing. Any column added to CREATE_TABLE later needs a similar step
        	// here, keyed on the version in which it first appears.
        	if (oldVersion < 2) {
        		String sql = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + PUBLISHER + " TEXT";
        		db.execSQL(sql);
        	}
        }
	}
	
	public static final class Category {
		public static final String TABLE_NAME = "Category";
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		
		public static final String ID = "_id";
		public static final String _ENTRY_ID = "_entryId";
		public static final String _PAGE_ID = "_pageId";
		public static final String LABEL = "label";
		public static final String TERM = "term";
		
		/**
		 * Category rows carry a label and a term, and both _entryId and _pageId default to -1.
		 */
		private static final String CREATE_TABLE = new StringBuilder()
        	.append("create table ").append(TABLE_NAME)
	    	.append(" (")
    			.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
		    	.append(LABEL).append(" TEXT, ")
		    	.append(TERM).append(" TEXT, ")
		    	.append(_ENTRY_ID).append(" INTEGER DEFAULT -1, ")
		    	.append(_PAGE_ID).append(" INTEGER DEFAULT -1")
	    	.append(");").toString();
		
        public static void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	
        }
	}
	
	public static final class Link {
		public static final String TABLE_NAME = "Link";
		
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);
		
		public static final String ID = "_id";
		public static final String _FEED_ID = "_feedId";
		public static final String _ENTRY_ID = "_entryId";
		public static final String _PAGE_ID = "_pageId";
		public static final String HREF_TYPE = "hrefType";
		public static final String HREF = "href";
		public static final String LINK_TYPE = "linkType";
		public static final String DATA_TYPE = "dataType";
		public static final String FACET_GROUP = "facetGroup";
		public static final String TITLE = "title";
		public static final String PRICES = "prices";
		
		/**
		 * HREF_TYPE and LINK_TYPE store enum ordinals, defaulting to HrefType.EMPTY and
		 * LinkType.UNKNOWN. Reordering those enums, or inserting constants into them, changes
		 * which constant an existing stored number refers to.
		 */
		private static final String CREATE_TABLE = new StringBuilder()
	    	.append("create table ").append(TABLE_NAME)
	    	.append(" (")
				.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ")
		    	.append(HREF).append(" TEXT, ")
		    	.append(HREF_TYPE).append(" INTEGER DEFAULT ").append(HrefType.EMPTY.ordinal()).append(", ")
		    	.append(LINK_TYPE).append(" INTEGER DEFAULT ").append(LinkType.UNKNOWN.ordinal()).append(", ")
		    	.append(DATA_TYPE).append(" TEXT, ")
		    	.append(TITLE).append(" TEXT, ")
		    	.append(FACET_GROUP).append(" TEXT, ")
		    	.append(PRICES).append(" TEXT, ")
		    	.append(_FEED_ID).append(" INTEGER DEFAULT -1, ")
		    	.append(_ENTRY_ID).append(" INTEGER DEFAULT -1, ")
		    	.append(_PAGE_ID).append(" INTEGER DEFAULT -1")
	    	.append(");").toString();
		
		
        public static void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE);
        }

        /**
         * Empty, like the Page, Feed and Category hooks; among the five tables, only Entry changes
         * its schema on upgrade.
         */
        public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersio) {
        	
        }
    }
}
