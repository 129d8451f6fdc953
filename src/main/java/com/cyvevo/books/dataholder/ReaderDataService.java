/*
 * Runs as a service that serves only in the one process whose name its constructor and callbacks
 * compare against, and hands out five binder interfaces chosen by the bind action: per-process
 * book database requests, a cover thumbnail cache, a database socket server, a shared string map
 * with analytics forwarding, and read-only scan progress. It binds to BookScannerService, gives it
 * the socket-server binder and a progress callback, and tracks the scan in instance counters plus
 * the static sScannerState. Full scans always start through the MSG_SCAN_DELAY handler message,
 * while single-file scans queue in mSingleFilesWaitScan and go out one at a time. Database binder
 * calls pick a JniDbServer by the caller's process name, so a process must call openDb before
 * anything else and closeDb drops its entry. onStartCommand also prepares book rows and shadowed
 * cover images for app widgets through CoverProvider.
 */
package com.cyvevo.books.dataholder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.cyvevo.appwidgets.CoverProvider;
import com.cyvevo.books.GA_TrackerCommands;
import com.cyvevo.books.GA_TrackerName;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.NativeServiceException;
import com.cyvevo.books.R;
import com.cyvevo.books.sync.Sync;
import com.cyvevo.books.sync.SyncManager;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.bookshelf.lib.FilterOp;
import com.cyvevo.bookshelf.lib.FilterSetting;
import com.cyvevo.bookshelf.lib.FilterType;
import com.cyvevo.bookshelf.lib.JniBookThumbnail;
import com.cyvevo.bookshelf.lib.SortFilterState;
import com.cyvevo.bookshelf.lib.ThumbKind;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ReaderDataService extends Service {

    private final static String TAG = "ReaderDataService";

    private final static String TAG_PRE = "preinstall_favor";

    /**
     * Extra read by the remove-client receiver; its value is the process name passed to
     * mDataSocket.removeClient.
     */
    public final static String EXTRAS_PROCESS_NAME = "proc_name";

    /**
     * Static, so it is shared by every instance in the process and survives the service being
     * recreated. Besides values stored by data-holder clients, it holds "scan.filePath":
     * onStartedScanFile sets it to the file in progress, and the next MSG_SCAN_DELAY removes it
     * and passes it to startScan as the failed file. onScanFinished and scanner actions clear it.
     */
    private final static HashMap<String, String> sData = new HashMap<String, String>();

    /**
     * Queue of single files to scan, keyed by path, each with a bundle of tag extras.
     * LinkedHashMap keeps insertion order, so checkSingleFilesScan sends the oldest first; putting
     * a path again only replaces its bundle and keeps its place in the queue.
     */
    private final Map<String, Bundle> mSingleFilesWaitScan = new LinkedHashMap<String, Bundle>();

    /**
     * onBind maps each of these bind actions to one of the binder fields; any other action makes
     * onBind throw.
     */
    public static final String ACTION_BIND_BOOK_REQUEST = "fr.tea.ebookreader.decitre.books.dataholder.action.BIND_BOOK_REQUEST";
    public static final String ACTION_BIND_THUMBNAIL_STORAGE = "fr.tea.ebookreader.decitre.books.dataholder.action.BIND_THUMBNAIL_STORAGE";
    public static final String ACTION_BIND_UNIX_SOCKET_SERVER = "fr.tea.ebookreader.decitre.books.dataholder.action.BIND_UNIX_SOCKET_SERVER";
    public static final String ACTION_IMPORT_DB = "fr.tea.ebookreader.decitre.intent.action.IMPORT_DB";
    public static final String ACTION_BIND_SCANNER_CLIENT_CALLBACK = "fr.tea.ebookreader.decitre.books.dataholder.action.BIND_SCANNER_CLIENT_CALLBACK";
    public static final String ACTION_BIND_DATA_HOLDER = "fr.tea.ebookreader.decitre.books.dataholder.action.BIND_DATA_HOLDER";

    public static final String ACTION_REMOVE_SOCKET_CLIENT = "fr.tea.ebookreader.decitre.books.dataholder.action.REMOVE_SOCKET_CLIENT";
    /**
     * Handled in onStartCommand on a new thread, which removes the empty entries from the
     * thumbnail cache.
     */
    public final static String ACTION_REMOVE_EMPTY_DATA_IN_CACHE = "fr.tea.ebookreader.decitre.books.dataholder.action._REMOVE_EMPTY_DATA_IN_CACHE";

    /**
     * Built by createBookInfoAppwIntent and handled by handleAppwIntent.
     */
    public static final String ACTION_GET_BOOKINFO_APPW = "fr.tea.ebookreader.decitre.books.dataholder.action.GET_BOOKINFO_APPW";

    /**
     * Carries the ids from getUpdateBooksIds in the ACTION_IMPORT_DB broadcast sent after a
     * successful import.
     */
    public static final String EXTRA_BOOK_IDS = "fr.tea.ebookreader.decitre.intent.extra.BOOKS_IDS";

    private static final boolean DBG_PATH_FUNC = false;

    /**
     * Proxy to the bound scanner; null whenever no connection is live. Reads and writes happen
     * while holding the monitor of mScannerServiceDeathRecipient.
     */
    private ScannerServiceCommand mScannerServiceCommandRemote;

    /**
     * Progress counters written by the scanner callback and read by mScanInfoClientBinder.
     * fsScannerStart resets all except mTotalDirs, which onStartedScan sets, and mErrCode, which
     * only onScanError sets.
     */
    private int mTotalDirs, mTotalFiles, mScannedDirs, mScannedFilesCount, mErrCode, mFoundFiles;

    /**
     * sSendedWaitScannerCmd is true while a delayed scan message is pending; it makes later scans
     * wait too and is cleared when the message runs. sRescanAfterFinish is set when a scan is
     * asked for while the scanner is busy, so the finish callbacks schedule a new scan instead of
     * completing.
     */
    private static boolean sSendedWaitScannerCmd, sRescanAfterFinish;

    /**
     * Set in fsScannerStart; onScanFinished subtracts it to report the scan's duration.
     */
    private long mStartScanTime;

    /**
     * 5000 ms, used both as the wait before a delayed scan and before releasing the thumbnail
     * cache.
     */
    private static final long DELAY_MS = 5 * 1000;

    private static final int MSG_SCAN_DELAY = 4001, MSG_RELEASE_THUMB_CACHE = 4002;

    /**
     * One JniDbServer per caller process name. Binder calls arrive on binder threads, so the map
     * is synchronized.
     */
    private final Map<String, JniDbServer> mBookServers = Collections.synchronizedMap(new HashMap<String, JniDbServer>());

    /**
     * Lazily initialised by checkInit; binder methods touch it only inside
     * synchronized(mThumbCache).
     */
    private final PbrlObjectsCache mThumbCache = new PbrlObjectsCache();

    private final JniDbSocketServer mDataSocket = new JniDbSocketServer();

    /**
     * Callback the scanner calls as it works; it updates the counters and sScannerState and sends
     * the scanner broadcasts to this package.
     */
    private IpcScannerCallback.Stub mIpcScannerCallbackBinder = new IpcScannerCallback.Stub() {

        @Override
        public void fsScannerStart() throws RemoteException {
            // Starts a filesystem pass: the counters reset and the start time is recorded for the
            // timing sent in onScanFinished.
            setScannerState(ScannerState.WORK_FS_SCAN);
            mTotalFiles = 0;
            mScannedDirs = 0;
            mScannedFilesCount = 0;
            mFoundFiles = 0;
            mStartScanTime = System.currentTimeMillis();
            sendBroadcast(new Intent("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_START").setPackage(getPackageName()));
        }

        @Override
        public void fsFoundFiles(int num) throws RemoteException {
            mFoundFiles = num;
        }

        @Override
        public void fsScanEnd() throws RemoteException {
        }

        @Override
        public void onStartedScan(int totalDirs, int totalFiles)
                throws RemoteException {
            // Book scanning follows the filesystem pass; the totals reported here are what the
            // progress binder returns.
            setScannerState(ScannerState.WORK_BOOKS_SCAN);
            mTotalDirs = totalDirs;
            mTotalFiles = totalFiles;
        }

        @Override
        public void onStartedScanDir(String dir) throws RemoteException {
            mScannedDirs++;
        }

        @Override
        public void onStartedScanFile(String file) throws RemoteException {
            // A queued single file that the full scan reaches is dropped from the queue, so it is
            // not scanned twice.
            if (mSingleFilesWaitScan.containsKey(file))
                mSingleFilesWaitScan.remove(file);
            // Recording the current file lets the next MSG_SCAN_DELAY hand it to startScan if this
            // scan never finishes.
            sData.put("scan.filePath", file);
            mScannedFilesCount++;
        }

        @Override
        public void onFoundNewBooks(int newBooksCount) throws RemoteException {
            Intent intent = new Intent("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("num_book_portion", newBooksCount);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        @Override
        public void onScanFinished() throws RemoteException {
            // On finish the state goes back to NO_WORK before anything else, so a scan scheduled
            // below sees an idle scanner and starts.
            setScannerState(ScannerState.NO_WORK);
            sData.remove("scan.filePath");
            // When another scan was requested during this one, completion is not announced; the
            // scan message is resent with no delay instead, and the flag is cleared below in both
            // cases.
            if (!sRescanAfterFinish) {
                sendAlarmForNextScan();
                processPreinstalledBooks();
                Log.d("CyvevoBookScannerService", "onScanFinished()");
                Intent intent = new Intent("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_COMPLETE");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                long scan_time = System.currentTimeMillis() - mStartScanTime;
                GA_TrackerCommands.applicationTiming(GA_TrackerName.LibraryScanning, "", scan_time);

                // The scanner stays bound only while single files remain queued;
                // checkSingleFilesScan has then sent the next one.
                if (!checkSingleFilesScan()) {
                    unbindScanner();
                }
            } else
                mHandler.resendMessageDelayed(MSG_SCAN_DELAY, null, 0);
            sRescanAfterFinish = false;
        }

        // Selects preinstalled books that are not yet marked as added to favourites, asks the
        // database to mark them, and then sets the favourites bit in the preferences. A value with
        // only the preinstalled bit matches; a value with both bits, or without the preinstalled
        // bit, does not.
        void processPreinstalledBooks() {
            SharedPreferences shared = GlobalUtils.getPreInstalledBooksPrefs();
            Map<String, ?> values = shared.getAll();
            Vector<String> find = new Vector<String>();
            String books_dir = GlobalUtils.getExternalBooksDir();
            for (Map.Entry<String, ?> e : values.entrySet()) {
                Object o = e.getValue();
                // Only Integer flag values count; other preference types are skipped.
                if (o == null || !(o instanceof Integer))
                    continue;
                Integer i = (Integer) o;
                // PIB_BOOK_IS_PREINSTALLED set and PIB_BOOK_WAS_ADD_TO_FAVORIITE not yet set
                if ((i & (GlobalUtils.PIB_BOOK_IS_PREINSTALLED | GlobalUtils.PIB_BOOK_WAS_ADD_TO_FAVORIITE)) == GlobalUtils.PIB_BOOK_IS_PREINSTALLED)
                    find.add(books_dir + '/' + e.getKey());
            }
            if (!find.isEmpty()) {
                // A private JniDbServer is opened here rather than one from mBookServers, and is
                // closed on both the false and true paths before the preferences change.
                JniDbServer dbs = new JniDbServer();
                try {
                    if (!dbs.openDb(GlobalUtils.getDatabaseFile()))
                        return;
                    // When the database reports no change, the preferences stay as they are, so
                    // the same books are tried again after the next full scan.
                    boolean need_change_prefs = dbs.booksWasPreinstalled(find);
                    if (!need_change_prefs) {
                        dbs.closeDb();
                        return;
                    }
                    dbs.closeDb();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                SharedPreferences.Editor ed = shared.edit();
                for (String path : find) {
                    // The preference key is the file name after the last '/', the reverse of how
                    // find was built from books_dir + '/' + key.
                    String name = path.substring(path.lastIndexOf('/') + 1);
                    // If the key has gone meanwhile, the default of PIB_BOOK_IS_PREINSTALLED is
                    // used, so the stored value still gets both bits.
                    ed.putInt(name, shared.getInt(name, GlobalUtils.PIB_BOOK_IS_PREINSTALLED) | GlobalUtils.PIB_BOOK_WAS_ADD_TO_FAVORIITE);
                }
                ed.commit();
            }
        }

        private SortFilterState getSortFilterStateForBookFolder(String bookFolder) {
            // Builds a filter state with one DIRECTORY MATCHES condition on the given folder.
            return new SortFilterState().add(new FilterSetting(FilterType.DIRECTORY, FilterOp.MATCHES, bookFolder));
        }

        @Override
        public void onFileWasScanned(final String path, long id, Bundle bundle) throws RemoteException {
            // A single-file scan is done: the state returns to idle and the path leaves the queue
            // even if it arrived through another route.
            setScannerState(ScannerState.NO_WORK);
            mSingleFilesWaitScan.remove(path);
            RpcErrorState dberr = null;
            // Tags are written only for a real id (non-zero) and a non-empty bundle. The calls go
            // through mBooksRequestBinder, so the database server is chosen by the process name
            // getCallingPid yields while this callback runs.
            if (id != 0 && !bundle.isEmpty())
                try {
                    Bundle tps = bundle.getBundle("fr.tea.ebookreader.decitre.bookscanner.extra.SCANNER_SCAN_FILE_TAGS");
                    if (tps != null) {
                        dberr = new RpcErrorState();
                        mBooksRequestBinder.openDb(dberr);
                        // Each key must be a BookTags constant name; valueOf throws
                        // IllegalArgumentException for any other, which the RemoteException catch
                        // does not take, though finally still closes the database.
                        for (String k : tps.keySet())
                            mBooksRequestBinder.setTag(id, BookTags.valueOf(k).getNativeOrdinal(),
                                    tps.getString(k), true, dberr);
                    }
                    tps = bundle.getBundle("fr.tea.ebookreader.decitre.bookscanner.extra.SCANNER_SCAN_FILE_TAG_PAIRS");
                    if (tps != null) {
                        // The database is opened once even when both tag bundles are present.
                        if (dberr == null) {
                            dberr = new RpcErrorState();
                            mBooksRequestBinder.openDb(dberr);
                        }
                        for (String k : tps.keySet())
                            mBooksRequestBinder.setTagPair(id, k, tps.getString(k), true, dberr);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } finally {
                    // closeDb is called only if a bundle opened it, so calls stay balanced.
                    if (dberr != null)
                        try {
                            mBooksRequestBinder.closeDb(dberr);
                        } catch (RemoteException e) {
                        }
                }
            // Sent for every finished file, with id 0 when the scanner gave none.
            sendBroadcastFileScanCompleted(path, id);
            // A pending full-scan request takes priority and runs at once; otherwise completion is
            // announced and the scanner unbound only when no queued file was sent.
            if (sRescanAfterFinish)
                mHandler.sendMessageDelayed(Message.obtain(mHandler, MSG_SCAN_DELAY, ReaderDataService.this), 0);
            else if (!checkSingleFilesScan()) {
                Intent intent = new Intent("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_COMPLETE");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                unbindScanner();
            }
        }

        private void sendBroadcastFileScanCompleted(final String path, long id) {
            Intent intent = new Intent("fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED");
            intent.setPackage(ReaderDataService.this.getPackageName());
            intent.putExtra("fr.tea.ebookreader.decitre.bookscanner.extra.SCANNER_SCAN_FILE_SCANNED", id);
            intent.putExtra("fr.tea.ebookreader.decitre.bookscanner.extra.EXTRA_SCANNER_SCAN_FILE_PATH", path);
            sendBroadcast(intent);
        }

        @Override
        public void onScanError(int errCode) throws RemoteException {
            // The state stays SCAN_ERROR until another callback or a rebind changes it; mErrCode
            // keeps the last code for getErrCode.
            setScannerState(ScannerState.SCAN_ERROR);
            mErrCode = errCode;
        }

    };

    /**
     * Read-only view of the scan for client processes, plus stopScan and scanFile requests.
     */
    private final IScanInfoClient.Stub mScanInfoClientBinder = new IScanInfoClient.Stub() {

        @Override
        public int getTotalDirs() throws RemoteException {
            return mTotalDirs;
        }

        @Override
        public int getTotalFiles() throws RemoteException {
            return mTotalFiles;
        }

        @Override
        public int getScannedDirs() throws RemoteException {
            return mScannedDirs;
        }

        @Override
        public int getScannedFilesCount() throws RemoteException {
            return mScannedFilesCount;
        }

        @Override
        public void stopScan() throws RemoteException {
            // Held under the proxy's lock so the remote cannot be cleared between the null check
            // and the call. With no remote, or when the call fails, the scan is ended locally.
            synchronized (mScannerServiceDeathRecipient) {
                if (mScannerServiceCommandRemote != null)
                    try {
                        mScannerServiceCommandRemote.stopScan();
                    } catch (RemoteException e) {
                        stopScanImmediately();
                    }
                else
                    stopScanImmediately();
            }
        }

        // Ends the scan on this side: no rescan, the scanner is unbound, and COMPLETE is broadcast
        // so listeners stop waiting.
        private void stopScanImmediately() {
            sRescanAfterFinish = false;
            unbindScanner();
            Intent intent = new Intent("fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_COMPLETE");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }

        @Override
        public String getScannerState() throws RemoteException {
            return sScannerState.name();
        }

        @Override
        public int getNumFoundFiles() throws RemoteException {
            return mFoundFiles;
        }

        @Override
        public boolean isScannerWork() throws RemoteException {
            return ScannerState.isWork(sScannerState);
        }

        @Override
        public void scanFile(final String filePath, Bundle bundle) throws RemoteException {
            // The file is queued first; if the scanner is busy or not connected it stays queued,
            // and later finish callbacks or onServiceConnected send it.
            mSingleFilesWaitScan.put(filePath, bundle);
            checkSingleFilesScan();
        }

        @Override
        public int getErrCode() throws RemoteException {
            return mErrCode;
        }
    };

    /**
     * Gives other processes access to sData and forwards analytics events and timings to
     * GA_TrackerCommands.
     */
    private final IDataHolderService.Stub mDataHolderBinder = new IDataHolderService.Stub() {

        @Override
        public void putString(String key, String val) throws RemoteException {
            sData.put(key, val);
        }

        @Override
        public String getString(String key) throws RemoteException {
            return sData.get(key);
        }

        @Override
        public void removeString(String key) throws RemoteException {
            sData.remove(key);
        }

        @Override
        public void sendGoogleAnaliticsEvent(String category, String action, String label)
                throws RemoteException {
            // Events without a value pass null; sendGoogleAnaliticsEvVal passes the boxed value.
            GA_TrackerCommands.event(category, action, label, null);
        }

        @Override
        public void sendGoogleAnaliticsEvVal(String category, String action, String label, long value)
                throws RemoteException {
            GA_TrackerCommands.event(category, action, label, Long.valueOf(value));
        }

        @Override
        public void sendGoogleAnaliticsTiming(String category, String name, String label,
                                              long intervalInMilliseconds) throws RemoteException {
            GA_TrackerCommands.timing(category, name, label, intervalInMilliseconds);
        }
    };

    /**
     * Lets the scanner, and other processes, start the database socket server and register
     * themselves as clients.
     */
    private final DbSocketServer.Stub mDbSocketServerBinder = new DbSocketServer.Stub() {

        @Override
        public boolean createSocketServer(RpcErrorState ret) throws RemoteException {
            boolean res = false;
            // A server that is already running reports err 6 and true, the same as when
            // startListen throws DbSocketWasCreatedException. A fresh start gives err 0 and
            // startListen's result; any other throwable gives err 2 and false.
            if (mDataSocket.serverWork()) {
                ret.err = 6;
                res = true;
            } else
                try {
                    res = mDataSocket.startListen(GlobalUtils.getDbSocketFilePath(),
                            GlobalUtils.getDatabaseFile());
                    ret.err = 0;
                } catch (DbSocketWasCreatedException e) {
                    ret.err = 6;
                    res = true;
                } catch (Throwable t) {
                    ret.err = 2;
                }
            return res;
        }

        @Override
        public void addClient() throws RemoteException {
            // Clients are identified by the process name of the calling pid, so removeClient must
            // come from the same process as addClient.
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            mDataSocket.addClient(process_name);
        }

        @Override
        public void removeClient() throws RemoteException {
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            mDataSocket.removeClient(process_name);
        }
    };

    /**
     * Cover storage shared with other processes; every call initialises the cache on demand under
     * its lock.
     */
    private final ThumbnailStorage.Stub mThumbnailStorageBinder = new ThumbnailStorage.Stub() {

        @Override
        public boolean[] coverExist(String[] hashes) throws RemoteException {
            boolean[] res = null;
            // Null or empty input gives null, not an empty array.
            if (hashes == null || hashes.length == 0)
                return null;
            synchronized (mThumbCache) {
                checkInit();
                res = new boolean[hashes.length];
                for (int i = 0; i < hashes.length; i++)
                    res[i] = mThumbCache.exist(hashes[i]);
            }
            return res;
        }

        @Override
        public byte[] getCover(String hash) throws RemoteException {
            synchronized (mThumbCache) {
                checkInit();
                return mThumbCache.get(hash);
            }
        }

        @Override
        public boolean setCover(String hash, byte[] data, int hash_idx) throws RemoteException {
            synchronized (mThumbCache) {
                checkInit();
                return mThumbCache.put(hash, data, hash_idx);
            }
        }

        @Override
        public void release() throws RemoteException {
            // Release is deferred: each call cancels the pending release and schedules a new one,
            // so the cache is dropped 5 s after the last call.
            mHandler.resendMessageDelayed(MSG_RELEASE_THUMB_CACHE, null, DELAY_MS);
        }

    };


    /**
     * Each method looks up the caller's JniDbServer by process name. The pattern is err 2 when
     * that process has no opened server, 1 on DbBusyExeption, and 0 otherwise, so openDb must come
     * first.
     */
    private final BooksRequest.Stub mBooksRequestBinder = new BooksRequest.Stub() {

        @Override
        public long[] getBooks(int index, int size, SortFilterState stridx,
                               boolean now, RpcErrorState errorState) throws RemoteException {
            long[] ids = null;
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            JniDbServer dbServer = mBookServers.get(process_name);
            if (dbServer == null)
                errorState.err = 2;
            else
                try {
                    // err is set to 0 before the call, so it stays 0 unless the catch changes it.
                    errorState.err = 0;
                    ids = dbServer.getBooks(index, size, stridx, now);
                } catch (DbBusyExeption e) {
                    errorState.err = 1;
                }
            return ids;
        }

        @Override
        public BookT[] getRealBooksWithRealTags(long[] ids, boolean now, String[] keys,
                                                RpcErrorState errorState) throws RemoteException {
            // Same as getRealBooks but with the given tag keys; both share getBooksInner.
            return getBooksInner(ids, now, keys, errorState);
        }


        @Override
        public BookT[] getRealBooks(long[] ids, boolean now, RpcErrorState errorState)
                throws RemoteException {
            return getBooksInner(ids, now, null, errorState);
        }

        private BookT[] getBooksInner(long[] ids, boolean now, String[] keys,
                                      RpcErrorState errorState) {
            BookT[] res = null;
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            JniDbServer dbServer = mBookServers.get(process_name);
            if (dbServer == null) {
                errorState.err = 2;
            } else
                try {
                    errorState.err = 0;
                    res = dbServer.getBooks(ids, keys, now);
                } catch (DbBusyExeption e) {
                    errorState.err = 1;
                }
            return res;
        }

        @Override
        public int getCountBooks(SortFilterState stridx, boolean now,
                                 RpcErrorState errorState) throws RemoteException {
            // -1 is returned for no server and for a busy database; a negative count from the
            // database sets err 4.
            int result = -1;
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            JniDbServer dbServer = mBookServers.get(process_name);
            if (dbServer == null)
                errorState.err = 2;
            else
                try {
                    result = dbServer.getCountBooks(stridx, now);
                    if (result < 0)
                        errorState.err = 4;
                    else
                        errorState.err = 0;
                } catch (DbBusyExeption e) {
                    result = -1;
                    errorState.err = 1;
                }
            return result;
        }

        @Override
        public boolean fileWasDeleted(String path, boolean now,
                                      RpcErrorState errorState) throws RemoteException {
            boolean result = false;
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            JniDbServer dbServer = mBookServers.get(process_name);
            if (dbServer == null)
                errorState.err = 2;
            else
                try {
                    errorState.err = 0;
                    result = dbServer.fileWasDeleted(path, now);
                } catch (DbBusyExeption e) {
                    errorState.err = 1;
                }
            return result;
        }

        @Override
        public void setTag(long id, int key, String val, boolean now,
                           RpcErrorState errorState) throws RemoteException {
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            JniDbServer dbServer = mBookServers.get(process_name);
            if (dbServer == null)
                errorState.err = 2;
            else
                try {
                    errorState.err = 0;
                    dbServer.setTag(id, key, val, now);
                    // Each tag write triggers an automatic sync with REQUEST_TAG_CNAGED.
                    SyncManager.startAutoSync(getApplicationContext(), SyncManager.REQUEST_TAG_CNAGED);
                } catch (DbBusyExeption e) {
                    errorState.err = 1;
                }
        }

        @Override
        public void setTagPair(long id, String key, String val, boolean now,
                               RpcErrorState errorState) throws RemoteException {
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            JniDbServer dbServer = mBookServers.get(process_name);
            if (dbServer == null)
                errorState.err = 2;
            else
                try {
                    errorState.err = 0;
                    dbServer.setTagPair(id, key, val, now);
                    SyncManager.startAutoSync(getApplicationContext(), SyncManager.REQUEST_TAG_CNAGED);
                } catch (DbBusyExeption e) {
                    errorState.err = 1;
                }
        }

        @Override
        public String[] getAttrsList(int type, boolean
                now, RpcErrorState errorState) throws RemoteException {
            return null;
        }

        @Override
        public void openDb(RpcErrorState errorState) throws RemoteException {
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            // Opens or reuses the caller's database server; see openDbNative for the error codes.
            openDbNative(mBookServers, errorState, process_name);
        }

        @Override
        public void closeDb(RpcErrorState errorState) throws RemoteException {
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            // Removes the caller's server from the map and closes it; see closeDbNative.
            closeDbNative(mBookServers, errorState, process_name);
        }

        @Override
        public int exportBooksAllModified(String path, boolean now,
                                          RpcErrorState errorState) throws RemoteException {
            int result = -1;
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            JniDbServer dbServer = mBookServers.get(process_name);
            if (dbServer == null)
                errorState.err = 2;
            else
                try {
                    errorState.err = 0;
                    result = dbServer.exportBooksAllModified(path, now);
                } catch (DbBusyExeption e) {
                    errorState.err = 1;
                }
            return result;
        }

        @Override
        public boolean importBooks(String path, boolean now,
                                   RpcErrorState errorState) throws RemoteException {
            boolean result;
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            JniDbServer dbServer = mBookServers.get(process_name);
            if (dbServer == null) {
                errorState.err = 2;
                result = false;
            } else
                try {
                    errorState.err = 0;
                    // Only a successful import broadcasts ACTION_IMPORT_DB with the updated book
                    // ids, limited to this package.
                    result = dbServer.importBooks(path, now);
                    if (result) {
                        long[] ids = dbServer.getUpdateBooksIds(now);
                        Intent intent = new Intent(ACTION_IMPORT_DB);
                        intent.putExtra(EXTRA_BOOK_IDS, ids);
                        intent.setPackage(getPackageName());
                        getApplicationContext().sendBroadcast(intent);
                    }
                } catch (DbBusyExeption e) {
                    result = false;
                    errorState.err = 1;
                }
            return result;
        }

        @Override
        public boolean booksSync(String path, List<Sync> syncBooks, boolean now, RpcErrorState errorState)
                throws RemoteException {

            boolean result = false;
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            JniDbServer dbServer = mBookServers.get(process_name);
            if (dbServer == null)
                errorState.err = 2;
            else
                try {
                    errorState.err = 0;
                    // Besides the busy case, a NativeServiceException sets err 5 and copies its
                    // native code into native_err.
                    result = dbServer.booksSync(path, syncBooks, now);
                } catch (DbBusyExeption e) {
                    errorState.err = 1;
                } catch (NativeServiceException e) {
                    errorState.err = 5;
                    errorState.native_err = e.err_code;
                }

            return result;
        }


        @Override
        public long[] getUpdateBooksIds(RpcErrorState errorState) throws RemoteException {
            long[] res = null;
            String process_name = GlobalUtils.getProcessNameByPID(getCallingPid());
            JniDbServer dbServer = mBookServers.get(process_name);
            if (dbServer == null)
                errorState.err = 2;
            else
                try {
                    errorState.err = 0;
                    // Always asks with now set to true, since this method takes no now argument.
                    res = dbServer.getUpdateBooksIds(true);
                } catch (DbBusyExeption e) {
                    errorState.err = 1;
                }
            return res;
        }
    };

    /**
     * Created at field initialisation, so it uses the looper of the thread that constructs the
     * service.
     */
    private final ReaderDataServiceHandler mHandler = new ReaderDataServiceHandler(this);
    /**
     * These three are null when the constructor finds an initialisation error or the wrong
     * process; bindToScanner and unbindScanner check the connection for null.
     */
    private final IBinder.DeathRecipient mScannerServiceDeathRecipient;
    private final ServiceConnection mScannerServiceConnection;
    private final BroadcastReceiver mRemoveClientReceiver;
    /**
     * Static and shared with the static handler; setScannerState is its only writer.
     */
    private static ScannerState sScannerState = ScannerState.NO_INIT;

    /**
     * Builds the scanner connection objects only in the expected process with no initialisation
     * error; otherwise the service keeps running but never binds the scanner.
     */
    public ReaderDataService() {
        if (GlobalUtils.getInitializationError() != null) {
            Log.e(TAG, "initialization error, ignoring service creation");
            mRemoveClientReceiver = null;
            mScannerServiceDeathRecipient = null;
            mScannerServiceConnection = null;
        } else if (!"fr.tea.ebookreader.decitre".equals(GlobalUtils.getMyProcessName())) {
            Log.e(TAG, "instantiating not in dataholder process!!!"
                    + " process: " + GlobalUtils.getMyProcessName());
            mRemoveClientReceiver = null;
            mScannerServiceDeathRecipient = null;
            mScannerServiceConnection = null;
        } else {
            // Lets other components drop a socket client by process name through a broadcast
            // instead of a binder call.
            mRemoveClientReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (ACTION_REMOVE_SOCKET_CLIENT.equals(action)) {
                        if (intent.hasExtra(EXTRAS_PROCESS_NAME)) {
                            mDataSocket.removeClient(intent.getStringExtra(EXTRAS_PROCESS_NAME));
                        }
                    }
                }
            };
            // When the scanner process dies, the proxy is dropped under its lock, pending scan
            // messages are cancelled and the scanner is bound again, with the state at
            // INITIALIZED_BINDER in the meantime.
            mScannerServiceDeathRecipient = new IBinder.DeathRecipient() {

                @Override
                public void binderDied() {
                    synchronized (mScannerServiceDeathRecipient) {
                        if (mScannerServiceCommandRemote != null)
                            mScannerServiceCommandRemote.asBinder().unlinkToDeath(
                                    mScannerServiceDeathRecipient, 0);
                        mScannerServiceCommandRemote = null;
                    }
                    setScannerState(ScannerState.INITIALIZED_BINDER);
                    mHandler.removeMessages(MSG_SCAN_DELAY);
                    bindToScanner();
                }
            };

            mScannerServiceConnection = new ServiceConnection() {

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // On disconnect the state returns to NO_INIT, so the next scanner intent or
                    // MSG_SCAN_DELAY binds again.
                    setScannerState(ScannerState.NO_INIT);
                    synchronized (mScannerServiceDeathRecipient) {
                        if (mScannerServiceCommandRemote != null)
                            mScannerServiceCommandRemote.asBinder().unlinkToDeath(
                                    mScannerServiceDeathRecipient, 0);
                        mScannerServiceCommandRemote = null;
                    }
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    synchronized (mScannerServiceDeathRecipient) {
                        try {
                            // Linking to death comes first so that a later crash reaches
                            // binderDied; a failure here is ignored.
                            service.linkToDeath(mScannerServiceDeathRecipient, 0);
                        } catch (RemoteException e) {
                        }
                        mScannerServiceCommandRemote = ScannerServiceCommand.Stub.asInterface(service);
                        try {
                            // The scanner gets the socket-server binder and the progress callback
                            // before any scan is sent.
                            mScannerServiceCommandRemote.setDbSocketServer(mDbSocketServerBinder);
                            mScannerServiceCommandRemote.setIpcScannerCallback(mIpcScannerCallbackBinder);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    setScannerState(ScannerState.NO_WORK);
                    // A queued single file goes first, unless a full scan's current file is
                    // recorded; otherwise a full scan is scheduled, after 5 s if a delayed request
                    // was pending and at once if not.
                    if (!mSingleFilesWaitScan.isEmpty() && sData.get("scan.filePath") == null)
                        checkSingleFilesScan();
                    else {
                        mHandler.resendMessageDelayed(MSG_SCAN_DELAY, null, (sSendedWaitScannerCmd) ? DELAY_MS : 0);
                        sSendedWaitScannerCmd = false;
                    }
                }

            };
        }
    }

    /**
     * Setting INITIALIZED_BINDER before binding stops onStartCommand from binding again, since it
     * binds only while the state is NO_INIT.
     */
    private void bindToScanner() {
        if (mScannerServiceConnection != null) {
            setScannerState(ScannerState.INITIALIZED_BINDER);
            Intent intent = new Intent(ReaderDataService.this, BookScannerService.class);
            try {
                bindService(intent, mScannerServiceConnection, Context.BIND_AUTO_CREATE);
            } catch (IllegalStateException e) {
            }
        }
    }

    /**
     * The proxy is cleared under its lock before unbinding, so the handler and callbacks see no
     * remote afterwards. The state is set to NO_INIT even when unbindService throws.
     */
    private void unbindScanner() {
        if (mScannerServiceConnection != null) {
            synchronized (mScannerServiceDeathRecipient) {
                if (mScannerServiceCommandRemote != null)
                    mScannerServiceCommandRemote.asBinder().unlinkToDeath(
                            mScannerServiceDeathRecipient, 0);
                mScannerServiceCommandRemote = null;
            }
            try {
                unbindService(mScannerServiceConnection);
            } catch (Exception e) {
                Log.e("CyvevoBookScannerService", "unbindScanner--\n" + e);
            }
            setScannerState(ScannerState.NO_INIT);
        }
    }

    /**
     * The remove-client receiver is registered only in the expected process, matching onDestroy,
     * which unregisters only a non-null receiver.
     */
    @Override
    public void onCreate() {
        if (GlobalUtils.getInitializationError() != null) {
            Log.e(TAG, "initialization error, ignoring service creation");
        } else if (!"fr.tea.ebookreader.decitre".equals(GlobalUtils.getMyProcessName())) {
            Log.e(TAG, "instantiating not in dataholder process!!!"
                    + " process: " + GlobalUtils.getMyProcessName());
        } else {
            IntentFilter intentFilter = new IntentFilter(ACTION_REMOVE_SOCKET_CLIENT);
            registerReceiver(mRemoveClientReceiver, intentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startId) {
        if (GlobalUtils.getInitializationError() != null) {
            Log.e(TAG, "initialization error, ignoring onStartCommand");
            // An initialisation error ends the whole process here instead of returning.
            System.exit(-1);
        } else if (!"fr.tea.ebookreader.decitre".equals(GlobalUtils.getMyProcessName())) {
            Log.e(TAG, "onStartCommand not in dataholder process!!!"
                    + "\nprocess: " + GlobalUtils.getMyProcessName() + "\nintent: " + i.toString());
        } else {
            String action = null;
            // The system may pass a null intent; it is treated as having no action.
            if (i == null)
                action = null;
            else
                action = i.getAction();
            if (action == null) {
                Log.d("CyvevoBookScannerService",
                        "onStartCommand action == null !!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
            boolean is_scanner_action = isScannerAction(action);
            if (ACTION_REMOVE_EMPTY_DATA_IN_CACHE.equals(action)) {
                // Empty-entry cleanup runs off the main thread; initialisation is checked first,
                // then the cleanup itself runs under the cache lock.
                new Thread (new Runnable() {
                    @Override
                    public void run() {
                        checkInit();
                        synchronized (mThumbCache) {
                            mThumbCache.removeEmptyData();
                        }
                    }
                }).start();

            } else if ("fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_SCAN_FILE".equals(action)) {
                // The file path comes from the intent's Uri. A pending full scan is cancelled, and
                // only the two tag bundles are copied into the queued bundle.
                Uri data = i.getData();
                if (data != null) {
                    String filePath = data.getPath();
                    mHandler.removeMessages(MSG_SCAN_DELAY);
                    Bundle bundle = new Bundle();
                    Bundle b = i.getBundleExtra("fr.tea.ebookreader.decitre.bookscanner.extra.SCANNER_SCAN_FILE_TAG_PAIRS");
                    if (b != null)
                        bundle.putBundle("fr.tea.ebookreader.decitre.bookscanner.extra.SCANNER_SCAN_FILE_TAG_PAIRS", b);
                    b = i.getBundleExtra("fr.tea.ebookreader.decitre.bookscanner.extra.SCANNER_SCAN_FILE_TAGS");
                    if (b != null)
                        bundle.putBundle("fr.tea.ebookreader.decitre.bookscanner.extra.SCANNER_SCAN_FILE_TAGS", b);
                    mSingleFilesWaitScan.put(filePath, bundle);
                    // When unbound, onServiceConnected will send the queued file after the bind;
                    // otherwise it is sent now if the scanner is idle.
                    if (sScannerState == ScannerState.NO_INIT)
                        bindToScanner();
                    else
                        checkSingleFilesScan();
                }
            } else if (is_scanner_action) {
                // Only a plain SCANNER_SCAN without a pending wait runs at once; media, boot and
                // force actions wait 5 s. Example: a mount event schedules a scan at 5000 ms and
                // sets the flag; a SCANNER_SCAN 2 s later sees the flag and resets the wait to
                // 5000 ms.
                boolean need_delay = true;
                if ("fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_SCAN".equals(action)
                        && !sSendedWaitScannerCmd)
                    need_delay = false;
                // The recorded file is cleared so a new scan is not started from it.
                sData.remove("scan.filePath");
                mHandler.removeMessages(MSG_SCAN_DELAY);
                if (sScannerState == ScannerState.NO_INIT)
                    bindToScanner();
                else
                    synchronized (mScannerServiceDeathRecipient) {
                        if (mScannerServiceCommandRemote != null) {
                            // A forced rescan only calls killForce and schedules nothing here.
                            if ("fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_RESCAN_FORCE".equals(action)) {
                                try {
                                    mScannerServiceCommandRemote.killForce();
                                } catch (RemoteException e) {
                                }
                            } else
                                try {
                                    sSendedWaitScannerCmd = need_delay;
                                    mHandler.resendMessageDelayed(MSG_SCAN_DELAY, null, (need_delay) ? DELAY_MS : 0);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                        } else {
                            mHandler.removeMessages(MSG_SCAN_DELAY);
                            bindToScanner();
                        }
                    }
            } else if (ACTION_GET_BOOKINFO_APPW.equals(action)) {
                handleAppwIntent(i);
            }
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Actions that lead to a full-scan request: the explicit scan and forced rescan, boot
     * completion, and media mount, unmount, eject and bad-removal events.
     */
    private static boolean isScannerAction(String action) {
        if ("fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_SCAN".equals(action))
            return true;

        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action))
            return true;

        if (Intent.ACTION_MEDIA_EJECT.equals(action))
            return true;

        if (Intent.ACTION_MEDIA_MOUNTED.equals(action))
            return true;

        if (Intent.ACTION_BOOT_COMPLETED.equals(action))
            return true;
        if (Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action))
            return true;
        if ("fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_RESCAN_FORCE".equals(action))
            return true;
        return false;
    }

    /**
     * The cache is flushed before release, under its lock, so a binder call cannot run in between.
     */
    private void releaseThumbCache() {
        synchronized (mThumbCache) {
            mThumbCache.flash();
            mThumbCache.release();
        }
    }

    @Override
    public void onDestroy() {
        // Cleanup runs only in the expected process: unbind the scanner if bound, unregister the
        // receiver, close every per-process database server, then release the thumbnail cache and
        // the socket server.
        if ("fr.tea.ebookreader.decitre".equals(GlobalUtils.getMyProcessName())) {
            if (sScannerState != ScannerState.NO_INIT)
                unbindScanner();
            if (mRemoveClientReceiver != null)
                try {
                    unregisterReceiver(mRemoveClientReceiver);
                } catch (Exception e) {
                }
            for (JniDbServer jds : mBookServers.values())
                jds.closeAll();
            mBookServers.clear();
            releaseThumbCache();
            mDataSocket.release();
            super.onDestroy();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Binder binder = null;
        String action = intent.getAction();
        PendingIntent pi_db_no_connection = null;
        // The pending intent is taken out of the bind intent before the action is matched.
        if (intent.hasExtra("pi_db_no_connection")) {
            pi_db_no_connection = intent.getParcelableExtra("pi_db_no_connection");
            intent.removeExtra("pi_db_no_connection");
        }
        // With the database storage unmounted, no binder is returned and the process kills itself,
        // after the pending intent is delivered when one was given.
        if (!GlobalUtils.isDbStorageMounted()) {
            if (pi_db_no_connection != null)
                try {
                    pi_db_no_connection.send(0, new PendingIntent.OnFinished() {

                        @Override
                        public void onSendFinished(PendingIntent pendingIntent, Intent intent,
                                                   int resultCode, String resultData, Bundle resultExtras) {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }, mHandler);
                } catch (PendingIntent.CanceledException e) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            else
                android.os.Process.killProcess(android.os.Process.myPid());
        } else {
            // With storage mounted, the notice pending intent is cancelled so it is never sent.
            if (pi_db_no_connection != null)
                pi_db_no_connection.cancel();
            if (ACTION_BIND_BOOK_REQUEST.equals(action)) {
                binder = mBooksRequestBinder;
            } else if (ACTION_BIND_THUMBNAIL_STORAGE.equals(action)) {
                binder = mThumbnailStorageBinder;
            } else if (ACTION_BIND_UNIX_SOCKET_SERVER.equals(action)) {
                binder = mDbSocketServerBinder;
            } else if (ACTION_BIND_DATA_HOLDER.equals(action))
                binder = mDataHolderBinder;
            else {
                // Any action other than the five bind actions throws, so a binding needs one of
                // them.
                if (ACTION_BIND_SCANNER_CLIENT_CALLBACK.equals(action))
                    binder = mScanInfoClientBinder;
                else
                    throw new IllegalStateException(getClass().getName()
                            + " not found need binder");
            }
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        String action = intent.getAction();
        // When a thumbnail client unbinds, the cache is released 5 s later unless a new release
        // request or widget work reschedules it.
        if (ACTION_BIND_THUMBNAIL_STORAGE.equals(action))
            mHandler.resendMessageDelayed(MSG_RELEASE_THUMB_CACHE, null, DELAY_MS);
        return super.onUnbind(intent);
    }

    private void sendAlarmForNextScan() {
    }

    /**
     * This returns false when the queue is empty or the scanner is working, and true otherwise. It
     * returns true even if no scanner is connected, in which case nothing is sent. The oldest
     * entry is taken first. It is removed before the file is checked, so a path that no longer
     * exists is dropped without being scanned, and the next entry is taken. WORK_FILE_SCAN is set
     * only when a file is actually sent.
     */
    private synchronized boolean checkSingleFilesScan() {
        boolean res = true;
        if (mSingleFilesWaitScan.isEmpty() || ScannerState.isWork(sScannerState))
            res = false;
        else
            synchronized (mScannerServiceDeathRecipient) {
                if (mScannerServiceCommandRemote != null) {
                    // The iterator's first entry is the oldest queued path.
                    Map.Entry<String, Bundle> e = mSingleFilesWaitScan.entrySet().iterator()
                            .next();
                    String p = e.getKey();
                    mSingleFilesWaitScan.remove(p);
                    if ((new File(p)).exists()) {
                        setScannerState(ScannerState.WORK_FILE_SCAN);
                        try {
                            Bundle b = e.getValue();
                            mScannerServiceCommandRemote.scanFile(p, b);
                        } catch (RemoteException ex) {
                        }
                    } else
                        return checkSingleFilesScan();
                }
                res = true;
            }
        return res;
    }

    private void checkInit() {
        // Initialises at most once with the cache directory path; later calls do nothing while
        // isInit is true.
        if (!mThumbCache.isInit())
            mThumbCache.init(GlobalUtils.getDbCachePath(), 30);
    }

    /**
     * Static with a weak reference, so delayed messages in the queue do not keep a destroyed
     * service alive; a cleared reference makes each message a no-op.
     */
    public static class ReaderDataServiceHandler extends Handler {

        WeakReference<ReaderDataService> dsrv;

        ReaderDataServiceHandler(ReaderDataService srv) {
            dsrv = new WeakReference<ReaderDataService>(srv);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SCAN_DELAY:
                    // Cleared first so later scan requests are not delayed because of this
                    // message.
                    sSendedWaitScannerCmd = false;
                    try {
                        ReaderDataService srv = dsrv.get();
                        if (srv == null)
                            break;
                        ScannerServiceCommand ssc = srv.mScannerServiceCommandRemote;
                        synchronized (srv.mScannerServiceDeathRecipient) {
                            // With no proxy, the scanner is bound instead, and onServiceConnected
                            // schedules the scan.
                            if (sScannerState == ScannerState.NO_INIT || ssc == null) {
                                srv.bindToScanner();
                                break;
                            }
                            // A dead binder is left to binderDied, which rebinds.
                            if (!ssc.asBinder().isBinderAlive())
                                break;
                            // The file recorded by an unfinished scan, or null, is passed to
                            // startScan and removed from sData.
                            String failed_file = sData.remove("scan.filePath");
                            String eState = Environment.getExternalStorageState();
                            // External storage that is not mounted stops any scan instead of
                            // starting one.
                            if (!eState.equals(Environment.MEDIA_MOUNTED)) {
                                ssc.stopScan();
                            } else if (!ScannerState.isWork(sScannerState)) {
                                setScannerState(ScannerState.SENDED_START_SCAN);
                                ssc.startScan(failed_file);
                            } else {
                                // A busy scanner marks a rescan. A full scan is stopped and set to
                                // NO_WORK, and onScanFinished then reschedules; a single-file scan
                                // runs to its end, and onFileWasScanned reschedules.
                                sRescanAfterFinish = true;
                                if (sScannerState != ScannerState.WORK_FILE_SCAN) {
                                    setScannerState(ScannerState.NO_WORK);
                                    ssc.stopScan();
                                }
                            }
                        }
                    } catch (Exception e1) {
                    }
                    break;
                case MSG_RELEASE_THUMB_CACHE:
                    try {
                        ReaderDataService srv = dsrv.get();
                        if (srv != null)
                            srv.releaseThumbCache();
                    } catch (Exception e) {
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Removes any pending message with this what before posting, so at most one is queued and
         * its timer restarts. With obj null, removeMessages matches every message of that what,
         * including ones posted with the service as obj.
         */
        public void resendMessageDelayed(int what, Object obj, long dms) {
            removeMessages(what, obj);
            Message msg = obtainMessage(what, obj);
            sendMessageDelayed(msg, dms);
        }

    }

    private void closeDbNative(Map<String, JniDbServer> servers, RpcErrorState errorState, String process_name) {
        // The entry leaves the map before closing, so after a busy error (err 1) the server is no
        // longer reachable through the map.
        JniDbServer dbServer = servers.remove(process_name);
        if (dbServer == null)
            errorState.err = 2;
        else
            try {
                dbServer.closeDb();
                errorState.err = 0;
            } catch (DbBusyExeption e) {
                errorState.err = 1;
            }
    }

    private void openDbNative(Map<String, JniDbServer> servers, RpcErrorState errorState, String process_name) {
        JniDbServer dbServer = servers.get(process_name);
        // A server already open gives err 3 and a busy one err 1; a closed, idle entry is replaced
        // by a new server that opens the database file.
        if (dbServer != null && dbServer.isDbOPen())
            errorState.err = 3;
        else if (dbServer != null && dbServer.isDbBusy())
            errorState.err = 1;
        else {
            JniDbServer serv = new JniDbServer();
            try {
                boolean res = false;
                res = serv.openDb(GlobalUtils.getDatabaseFile());
                if (res) {
                    servers.put(process_name, serv);
                    errorState.err = 0;
                } else
                    errorState.err = 2;
            } catch (DbWasOpenedException e) {
                // A DbWasOpenedException also maps to err 3, and nothing is put in the map.
                errorState.err = 3;
            } catch (DbBusyExeption e) {
                errorState.err = 1;
            }
        }
    }

    private NotificationChannel createNotificationChannel(String id, String channel_name) {
        // Called only on API 26 or later, where NotificationChannel exists; the channel's
        // importance is IMPORTANCE_NONE.
        int importance = NotificationManager.IMPORTANCE_NONE;
        NotificationChannel channel = new NotificationChannel(id, channel_name, importance);
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        notificationManager.createNotificationChannel(channel);
        return channel;
    }

    /**
     * Synchronized, so widget requests run one at a time. It reads up to count books for the
     * filter, syncs this widget's rows in CoverProvider, broadcasts the ready intent and then
     * fills in cover paths.
     */
    private synchronized void handleAppwIntent(Intent i) {
        boolean fg_service = i.getBooleanExtra("fg", true);
        // The fg extra defaults to true; on API 26 and later the service runs in the foreground
        // with notification id 1 during the work, and finally stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fg_service) {
            createNotificationChannel("pbdata", "Reader Data Service");
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "pbdata");
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.sa_ic_statusbar_sync_ok);
            builder.setContentTitle("Preparing images for widgets");
            Notification notif = builder.build();
            startForeground(1, notif);
        }
        JniDbServer dbServer = new JniDbServer();
        try {
            // A private database server is used, separate from the per-process map, and closed
            // before the provider inserts and cover rendering.
            if (dbServer.openDb(GlobalUtils.getDatabaseFile())) {
                SortFilterState sfs = i.getParcelableExtra("sfs");
                int cnt = i.getIntExtra("count", -1);
                // A missing filter or count ends the request without touching the provider or
                // sending the ready intent.
                if (sfs == null || cnt == -1) {
                    dbServer.closeDb();
                    return;
                }
                int bcnt = dbServer.getCountBooks(sfs, true);
                // The count caps the books read: with 12 matching books and a count of 4, ids are
                // taken from index 0 with size 4.
                long[] bids = dbServer.getBooks(0, Math.min(bcnt, cnt), sfs, true);
                BookT[] bks = dbServer.getBooks(bids, null, true);
                if (bks == null || bks.length == 0) {
                    dbServer.closeDb();
                    return;
                }
                // toInsert starts with every book and loses those that already have a row; toCalc
                // gathers books whose covers must be made, and only those with an error count of
                // 0.
                Set<BookT> toCalc = new HashSet<>();
                Set<BookT> toInsert = new HashSet<>();
                for (BookT b : bks)
                    toInsert.add(b);
                ComponentName widget = i.getParcelableExtra("component");
                ContentResolver resolver = getContentResolver();
                // Only rows for this widget component are read, so several widgets keep separate
                // rows.
                Cursor cursor = resolver.query(CoverProvider.DATA_URI, null, "component_name = ?", new String[]{widget.flattenToString()}, null);
                if (cursor != null) {
                    int id_index = cursor.getColumnIndex("_id");
                    int book_id_index = cursor.getColumnIndex("book_id");
                    int cover_path_index = cursor.getColumnIndex("cover_path");
                    int time_opened_index = cursor.getColumnIndex("time_opened");
                    if (cursor.moveToFirst())
                        do {
                            long bookId = cursor.getLong(book_id_index);
                            boolean exist = false;
                            for (BookT b : bks) {
                                if (b.getId() == bookId) {
                                    exist = true;
                                    // A row without a cover path is queued for a cover.
                                    if (cursor.isNull(cover_path_index) && b.getErrorCount() == 0)
                                        toCalc.add(b);
                                    toInsert.remove(b);
                                    long to = cursor.getLong(time_opened_index);
                                    // The stored time_opened is updated only when it differs from
                                    // the book's.
                                    if (to != b.getTimeOpened()) {
                                        ContentValues v = new ContentValues();
                                        v.put("time_opened", b.getTimeOpened());
                                        resolver.update(CoverProvider.DATA_URI, v, "component_name = ? AND book_id = ?", new String[]{widget.flattenToString(), Long.toString(bookId)});
                                    }
                                    break;
                                }
                            }
                            // Rows for books no longer in the list are deleted by their _id.
                            if (!exist) {
                                long cursId = cursor.getLong(id_index);
                                resolver.delete(CoverProvider.DATA_URI, "_id = ?", new String[]{Long.toString(cursId)});
                            }
                        } while (cursor.moveToNext());
                    cursor.close();
                }
                dbServer.closeDb();
                for (BookT b : toInsert) {
                    if (b.getErrorCount() == 0)
                        toCalc.add(b);
                    ContentValues cv = new ContentValues();
                    cv.put("book_id", b.getId());
                    String author = b.getAuthor();
                    if (author != null)
                        cv.put("author", author);
                    String title = b.getTitle();
                    if (title != null)
                        cv.put("title", title);
                    // The first path of the book is stored as the file path.
                    cv.put("book_filepath", b.getPaths()[0]);
                    cv.put("component_name", widget.flattenToString());
                    cv.put("time_opened", b.getTimeOpened());
                    resolver.insert(CoverProvider.DATA_URI, cv);
                }
                // The ready intent is sent before covers are made; covers arrive later as
                // cover_path updates on existing rows.
                Intent winfo = i.getParcelableExtra("ready_intent");
                sendBroadcast(winfo);
                if (!toCalc.isEmpty()) {
                    // A pending cache release is cancelled so the cache stays loaded during
                    // rendering; finally schedules a release 5 s later.
                    mHandler.removeMessages(MSG_RELEASE_THUMB_CACHE);
                    try {
                        if (!mThumbCache.isInit())
                            mThumbCache.init(GlobalUtils.getDbCachePath(), 30);
                        for (BookT b : toCalc)
                            try {
                                byte[] cover = mThumbCache.get(b.getHash());
                                // A cache hit returns the stored bytes; a cover is rendered only
                                // when no entry exists. An empty stored entry means an earlier
                                // render failed, and the length check below skips it.
                                if (cover == null && !mThumbCache.exist(b.getHash()))
                                    cover = renderCover(b, (CoverSizes) i.getParcelableExtra("cs"));
                                if (cover != null && cover.length > 0) {
                                    // Each cover gets a new file named by the current time in
                                    // milliseconds, in the app's private appwidgets_thumbs
                                    // directory.
                                    File cdir = getDir("appwidgets_thumbs", Context.MODE_PRIVATE);
                                    File path = new File(cdir, System.currentTimeMillis() + ".png");
                                    Bitmap orig = BitmapFactory.decodeByteArray(cover, 0, cover.length);
                                    if (orig != null) {
                                        float cw = getResources().getDimensionPixelSize(R.dimen.widget_cover_width);
                                        float ch = getResources().getDimensionPixelSize(R.dimen.widget_cover_height);
                                        float shadow = getResources().getDimensionPixelSize(R.dimen.widget_shadow_size);
                                        // Fits the cover inside the widget box and keeps its
                                        // shape. Example: box 100x150, image 200x400: scale =
                                        // min(150/400, 100/200) = 0.375, giving 75x150, and the
                                        // bitmap is that size plus two shadow widths each way.
                                        float scale = Math.min(ch / orig.getHeight(), cw / orig.getWidth());
                                        cw = orig.getWidth() * scale;
                                        ch = orig.getHeight() * scale;
                                        Bitmap na = Bitmap.createBitmap((int) (cw + 2 * shadow), (int) (ch + 2 * shadow), Bitmap.Config.ARGB_8888);
                                        Canvas nac = new Canvas(na);
                                        Paint p = new Paint();
                                        p.setColor(Color.WHITE);
                                        // The white rectangle carries a black shadow around the
                                        // cover, and the shadow margin keeps the shadow inside the
                                        // bitmap.
                                        p.setShadowLayer(2 * shadow, 0 /* dx */, 0 /* dy */, Color.BLACK);
                                        Rect rsrc = new Rect(0, 0, orig.getWidth(), orig.getHeight());
                                        RectF rdst = new RectF(shadow, shadow, shadow + cw, shadow + ch);
                                        nac.drawRect(rdst, p);
                                        nac.drawBitmap(orig, rsrc, rdst, null);
                                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                                        // PNG is lossless, so the quality argument has no effect.
                                        na.compress(android.graphics.Bitmap.CompressFormat.PNG, 0, bos);
                                        cover = bos.toByteArray();
                                        orig.recycle();
                                        na.recycle();
                                    }
                                    // If the bytes cannot be decoded, they are written unchanged.
                                    GlobalUtils.copyStream(new ByteArrayInputStream(cover), new FileOutputStream(path), true);
                                    ContentValues cv = new ContentValues();
                                    cv.put("cover_path", path.getAbsolutePath());
                                    resolver.update(CoverProvider.DATA_URI, cv, "book_id = ? AND component_name = ?", new String[]{Long.toString(b.getId()), widget.flattenToString()});
                                }
                            } catch (Throwable t) {
                                // A failure on one book is logged and the loop goes on with the
                                // next.
                                android.util.Log.w("@appw", "exception", t);
                            }
                    } finally {
                        mHandler.resendMessageDelayed(MSG_RELEASE_THUMB_CACHE, null, DELAY_MS);
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.w("@appw", "exception", e);
        } finally {
            // Foreground mode ends here on every path, including early returns and exceptions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && fg_service)
                stopForeground(true);
        }
    }

    /**
     * Renders a cover missing from the cache at the widget's size and stores it there. A file that
     * fails to render is stored as empty data, so it is not rendered again on the next update.
     */
    private byte[] renderCover(BookT b, CoverSizes cs) {
        // The thumbnail is made at the size passed in the cs extra from the book's first path.
        Bitmap bitmap = JniBookThumbnail.getBookThumbnail(new ThumbKind(cs.width, cs.height)).getThumbnail(b.getPaths()[0]);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (bitmap != null)
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos);
        byte[] cover = bos.toByteArray();
        // The result is stored under the book's hash with index 0.
        mThumbCache.put(b.getHash(), cover, 0);
        return cover;
    }

    /**
     * Builds the intent handled by handleAppwIntent; the id argument goes into the count extra,
     * which caps how many books are read.
     */
    public static Intent createBookInfoAppwIntent(Context ctx, Intent wready, SortFilterState sfs, int id, boolean fg_service, ComponentName widget, CoverSizes cs) {
        Intent ret = new Intent(ACTION_GET_BOOKINFO_APPW);
        ret.setClass(ctx, ReaderDataService.class);
        ret.putExtra("ready_intent", wready);
        ret.putExtra("sfs", sfs);
        ret.putExtra("count", id);
        ret.putExtra("fg", fg_service);
        ret.putExtra("component", widget);
        ret.putExtra("cs", cs);
        return ret;
    }

    private static void setScannerState(ScannerState s) {
        // Plain write to the static field; it is called from binder threads, the handler and
        // service callbacks.
        sScannerState = s;
    }

}
