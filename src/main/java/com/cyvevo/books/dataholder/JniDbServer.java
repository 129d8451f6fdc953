/*
 * Wraps a native book database whose handle is kept as an int and offers book queries, tag edits,
 * import and export, and folder sync over it. Most public operations claim a busy flag through
 * checkBusyDb and release it in a finally block through noBusy, so at most one of them runs at a
 * time; a caller passing wait=false gets DbBusyExeption instead of blocking. All native methods
 * are synchronized on the instance, so they also serialize with closeAll and the close block of
 * closeDb. Selection queries first rebuild a native selection from a SortFilterState through
 * prepareNewSelection, then read ids or a count from it. openDb must succeed before the other
 * calls have a nonzero handle to pass.
 */
package com.cyvevo.books.dataholder;

import com.cyvevo.books.NativeServiceException;
import com.cyvevo.books.sync.Sync;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.SortingSetting;

import java.util.List;
import java.util.Map;
import java.util.Vector;

public class JniDbServer {

    /**
     * Native database handle; 0 means no database is open. It is set only by openDb and zeroed by
     * closeDb and closeAll.
     */
    private int db_server_ptr = 0;

    /**
     * Guarded by mBusySync. It is true while one wrapped operation holds the busy flag.
     */
    private boolean mBusy = false;
    private Object mBusySync = new Object();

    /**
     * Does not touch the busy flag. Locking this makes it wait for any native call in progress,
     * because those are synchronized instance methods. It then closes the database and zeroes the
     * handle, so isDbOPen reports false afterwards.
     */
    public synchronized void closeAll() {
        if (db_server_ptr != 0) {
            closeDb0(db_server_ptr);
            db_server_ptr = 0;
        }
    }

    public boolean isDbOPen() {
        return db_server_ptr != 0;
    }

    public boolean isDbBusy() {
        return mBusy;
    }

    /**
     * Claims the busy flag without waiting, so a running operation makes this throw DbBusyExeption
     * at once. Returns true only when the native open yields a nonzero handle; a handle of 0
     * leaves the object closed.
     */
    public boolean openDb(String profile_dir) throws DbWasOpenedException, DbBusyExeption {
        boolean res = false;
        checkBusyDb(false);
        try {
            if (db_server_ptr != 0) throw new DbWasOpenedException("Database was opened");
            db_server_ptr = openDb0(profile_dir);
            res = db_server_ptr != 0;
        } finally {
            // Runs even when DbWasOpenedException is thrown, so a failed open never leaves the
            // flag set.
            noBusy();
        }
        return res;
    }

    public void closeDb() throws DbBusyExeption {
        checkBusyDb(false);
        try {
            // Holding the instance lock keeps the check, close and zeroing atomic against
            // closeAll. The early return still passes through the finally block that clears the
            // busy flag.
            synchronized (this) {
                if (db_server_ptr == 0) return;
                closeDb0(db_server_ptr);
                db_server_ptr = 0;
            }
        } finally {
            noBusy();
        }
    }

    /**
     * Rebuilds the native selection from sfstate, then fetches up to count ids starting at
     * frompos. Returns null when the native side refuses to start a selection. With wait=true it
     * blocks until the busy flag is free.
     */
    public long[] getBooks(int frompos, int count, SortFilterState sfstate, boolean wait) throws DbBusyExeption {
        checkBusyDb(wait);
        try {
            if (!prepareNewSelection(sfstate)) return null;
            return getBookIdsForSelectionState0(db_server_ptr, frompos, count);
        } finally {
            noBusy();
        }
    }

    public BookT[] getBooks(long[] bookIds, String[] groupsNamesList, boolean wait) throws DbBusyExeption {
        checkBusyDb(wait);
        try {
            // A non-null group-name list selects the native call that also receives those names;
            // null falls back to the plain lookup by ids.
            return groupsNamesList != null ? getBooksWithRealTags0(db_server_ptr, bookIds, groupsNamesList) : getBooks0(db_server_ptr, bookIds);
        } finally {
            noBusy();
        }
    }

    /**
     * Returns -1 when the selection cannot be started, otherwise the native count for the freshly
     * built selection.
     */
    public int getCountBooks(SortFilterState sfstate, boolean wait) throws DbBusyExeption {
        int res = -1;
        checkBusyDb(wait);
        try {
            if (!prepareNewSelection(sfstate)) return res;
            res = getBooksCount0(db_server_ptr);
            return res;
        } finally {
            noBusy();
        }
    }

    public boolean fileWasDeleted(String filepath, boolean wait) throws DbBusyExeption {
        checkBusyDb(wait);
        try {
            return fileWasDeleted0(db_server_ptr, filepath);
        } finally {
            noBusy();
        }
    }

    /**
     * Does not claim the busy flag; only the native method's instance lock orders it against other
     * calls. The Vector is copied into an array for the native side.
     */
    public boolean booksWasPreinstalled(Vector<String> filepaths) {
        String[] paths = new String[filepaths.size()];
        filepaths.toArray(paths);
        return booksWasPreinstalled0(db_server_ptr, paths);
    }

    public void setTag(long bookId, int tagType, String newValue, boolean wait) throws DbBusyExeption {
        checkBusyDb(wait);
        try {
            setTag0(db_server_ptr, bookId, tagType, newValue);

        } finally {
            noBusy();
        }
    }

    public void setTagPair(long bookId, String tagName, String newValue, boolean wait) throws DbBusyExeption {
        checkBusyDb(wait);
        try {
            setTagPair0(db_server_ptr, bookId, tagName, newValue);
        } finally {
            noBusy();
        }
    }

    public String[] getAttrsList(int groupType, boolean wait) throws DbBusyExeption {
        String[] res = null;
        checkBusyDb(wait);
        noBusy();
        return res;
    }

    public int exportBooksAllModified(String exportFolderPath, boolean wait) throws DbBusyExeption {
        checkBusyDb(wait);
        try {
            return exportBooksAllModified0(db_server_ptr, exportFolderPath);
        } finally {
            noBusy();
        }
    }

    public boolean importBooks(String jsonFilePath, boolean wait) throws DbBusyExeption {
        checkBusyDb(wait);
        try {
            return importBooks0(db_server_ptr, jsonFilePath);
        } finally {
            noBusy();
        }
    }


    /**
     * A null list returns false before the busy flag is taken. When the native sync returns an
     * array, the caller's list is emptied and refilled in place with the returned entries, and the
     * method returns true. On a null result the list is left unchanged and false is returned.
     * NativeServiceException passes through after the flag is released.
     */
    public boolean booksSync(String baseDirPath, List<Sync> externFolders, boolean wait) throws DbBusyExeption, NativeServiceException {
        if (externFolders == null) return false;
        checkBusyDb(wait);
        try {
            boolean ret = false;
            Sync[] syncArr = booksSync0(db_server_ptr, baseDirPath, externFolders.toArray(new Sync[externFolders.size()]));
            if (syncArr != null) {
                externFolders.clear();
                for (Sync s : syncArr) externFolders.add(s);
                ret = true;
            }
            return ret;
        } finally {
            noBusy();
        }
    }

    public long[] getUpdateBooksIds(boolean wait) throws DbBusyExeption {
        checkBusyDb(wait);
        try {
            return getUpdateBooksIds0(db_server_ptr);
        } finally {
            noBusy();
        }
    }

    /**
     * Loops because a woken thread may find the flag already taken again by another waiter. With
     * wait=false it wakes the other waiters and throws. An interrupt is only printed and waiting
     * resumes, so interrupts do not abort the wait. On exit the caller owns the flag and must call
     * noBusy.
     */
    private void checkBusyDb(boolean wait) throws DbBusyExeption {
        synchronized (mBusySync) {
            while (mBusy) {
                if (!wait) {
                    mBusySync.notifyAll();
                    throw new DbBusyExeption();
                }
                try {
                    mBusySync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            mBusy = true;
        }
    }

    /**
     * Clears the flag and wakes every waiter. The first to get the monitor takes the flag, and the
     * rest loop back into wait.
     */
    private void noBusy() {
        synchronized (mBusySync) {
            mBusy = false;
            mBusySync.notifyAll();
        }
    }

    /**
     * Starts a new native selection and returns false if that fails, without reading sfstate.
     * Otherwise it sends the filters, sort keys, tag filters and search text in that order. Enums
     * cross as ordinals, so their declaration order must match the native side. The results of the
     * add calls are ignored; any successful start returns true.
     */
    private boolean prepareNewSelection(SortFilterState sfstate) {
        boolean res = false;
        if (startSelectionState0(db_server_ptr)) {
            List<FilterSetting> flsts = sfstate.getFilterSettings();
            List<SortingSetting> slsts = sfstate.getSortingSettings();
            for (FilterSetting fs : flsts)
                addFilter0(db_server_ptr, fs.getFilterType().ordinal(), fs.getFilterOp().ordinal(), fs.getValue());
            for (SortingSetting ss : slsts)
                addSorting0(db_server_ptr, ss.getSortType().ordinal(), ss.getSortDirection().ordinal());
            Map<String, String> tmap = sfstate.getTagMap();
            for (String key : tmap.keySet())
                addTagFilter0(db_server_ptr, key, tmap.get(key), FilterOp.MATCHES.ordinal());
            setSearchCreteria0(db_server_ptr, sfstate.getSearchCriteria());
            res = true;
        }
        return res;
    }

    /**
     * Every native entry point is synchronized on this, so only one runs at a time per instance.
     */
    private synchronized native int  openDb0(String profileDir);

    private synchronized native void closeDb0(int dbServerPtr);

    private synchronized native boolean booksWasPreinstalled0(int dbServerPtr, String[] filepaths);

    private synchronized native BookT[] getBooks0(int dbServerPtr, long[] bookIds);

    private synchronized native BookT[] getBooksWithRealTags0(int dbServerPtr, long[] bookIds, String[] groupNames);

    private synchronized native void cleanSelectionState0(int dbServerPtr);

    private synchronized native boolean startSelectionState0(int dbServerPtr);

    private synchronized native boolean addFilter0(int dbServerPtr, int filterType, int filterOp, String value);

    private synchronized native boolean addTagFilter0(int dbServerPtr, String name, String filterValue, int filterOp);

    private synchronized native boolean addSorting0(int dbServerPtr, int sortType, int sortDir);

    private synchronized native boolean setSearchCreteria0(int dbServerPtr, String searchTxt);

    private synchronized native long[] getBookIdsForSelectionState0(int dbServerPtr, int fromPos, int count);

    private synchronized native int getBooksCount0(int dbServerPtr);

    private synchronized native boolean fileWasDeleted0(int dbServerPtr, String filePath);

    private synchronized native String[] getAttrsList0(int dbServerPtr, int groupType);

    private synchronized native boolean setTag0(int dbServerPtr, long bookid, int groupType, String newValue);

    private synchronized native boolean setTagPair0(int dbServerPtr, long bookid, String groupTypeName, String newValue);

    private synchronized native int exportBooksAllModified0(int dbServerPtr, String exportFolderPath);

    private synchronized native boolean importBooks0(int dbServerPtr, String jsonFilePath);

    private synchronized native Sync[] booksSync0(int dbServerPtr, String baseDirPath, Sync[] externFolders) throws NativeServiceException;

    private synchronized native long[] getUpdateBooksIds0(int dbServerPtr);
}
