/*
 * Stand-in for the natives of JniDbServer (pbbookshelf_jni): each handle is an open BookDb, the
 * SQLite book database at the path the Java side gives.
 */
package com.cyvevo.shadows;

import com.cyvevo.books.sync.Sync;
import com.cyvevo.bookshelf.lib.BookT;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.cyvevo.books.dataholder.JniDbServer")
public class ShadowJniDbServer {

	private static final Map<Integer, BookDb> sHandles = new HashMap<Integer, BookDb>();
	private static int sNextHandle = 1;

	@Resetter
	public static synchronized void reset() {
		for (BookDb db : sHandles.values())
			db.close();
		sHandles.clear();
	}

	private static synchronized BookDb db(int handle) {
		BookDb db = sHandles.get(handle);
		if (db == null)
			throw new IllegalStateException("database handle " + handle + " is not open");
		return db;
	}

	@Implementation
	protected int openDb0(String dbFile) {
		BookDb db = BookDb.open(dbFile);
		if (db == null)
			return 0;
		synchronized (ShadowJniDbServer.class) {
			sHandles.put(sNextHandle, db);
			return sNextHandle++;
		}
	}

	@Implementation
	protected void closeDb0(int ptr) {
		BookDb db;
		synchronized (ShadowJniDbServer.class) {
			db = sHandles.remove(ptr);
		}
		if (db != null)
			db.close();
	}

	@Implementation
	protected boolean booksWasPreinstalled0(int ptr, String[] filepaths) {
		return db(ptr).booksWasPreinstalled(filepaths);
	}

	@Implementation
	protected BookT[] getBooks0(int ptr, long[] bookIds) {
		return db(ptr).books(bookIds, null);
	}

	@Implementation
	protected BookT[] getBooksWithRealTags0(int ptr, long[] bookIds, String[] groupNames) {
		return db(ptr).books(bookIds, groupNames);
	}

	@Implementation
	protected void cleanSelectionState0(int ptr) {
		db(ptr).startSelection();
	}

	@Implementation
	protected boolean startSelectionState0(int ptr) {
		db(ptr).startSelection();
		return true;
	}

	@Implementation
	protected boolean addFilter0(int ptr, int filterType, int filterOp, String value) {
		db(ptr).addFilter(filterType, filterOp, value);
		return true;
	}

	@Implementation
	protected boolean addTagFilter0(int ptr, String name, String filterValue, int filterOp) {
		db(ptr).addTagFilter(name, filterValue);
		return true;
	}

	@Implementation
	protected boolean addSorting0(int ptr, int sortType, int sortDir) {
		db(ptr).addSorting(sortType, sortDir);
		return true;
	}

	@Implementation
	protected boolean setSearchCreteria0(int ptr, String searchTxt) {
		db(ptr).setSearch(searchTxt);
		return true;
	}

	@Implementation
	protected long[] getBookIdsForSelectionState0(int ptr, int fromPos, int count) {
		return db(ptr).selectionIds(fromPos, count);
	}

	@Implementation
	protected int getBooksCount0(int ptr) {
		return db(ptr).selectionCount();
	}

	@Implementation
	protected boolean fileWasDeleted0(int ptr, String filePath) {
		return db(ptr).fileWasDeleted(filePath);
	}

	@Implementation
	protected String[] getAttrsList0(int ptr, int groupType) {
		return null;
	}

	@Implementation
	protected boolean setTag0(int ptr, long bookid, int groupType, String newValue) {
		return db(ptr).setTag(bookid, groupType, newValue);
	}

	@Implementation
	protected boolean setTagPair0(int ptr, long bookid, String groupTypeName, String newValue) {
		return db(ptr).setTagPair(bookid, groupTypeName, newValue);
	}

	@Implementation
	protected int exportBooksAllModified0(int ptr, String exportFolderPath) {
		return db(ptr).exportModified(exportFolderPath);
	}

	@Implementation
	protected boolean importBooks0(int ptr, String jsonFilePath) {
		return db(ptr).importBooks(jsonFilePath);
	}

	@Implementation
	protected Sync[] booksSync0(int ptr, String baseDirPath, Sync[] externFolders) {
		return db(ptr).booksSync(baseDirPath, externFolders);
	}

	@Implementation
	protected long[] getUpdateBooksIds0(int ptr) {
		return db(ptr).updatedIds();
	}
}
