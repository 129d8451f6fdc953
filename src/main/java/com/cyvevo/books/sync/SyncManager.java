/*
 * Process-wide sync entry point that delegates storage operations to a DropboxManager when sync is
 * enabled and holds no backend otherwise. With no backend, each operation falls back to a fixed
 * answer: linked, empty listings, successful folder creation, and silent no-ops. Static helpers
 * wrap settings and connectivity checks. They send start and state broadcasts limited to the app's
 * own package, either immediately or later through a main-thread handler. Sync errors arrive as
 * fixed strings that toastError maps to localized messages.
 */
package com.cyvevo.books.sync;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.R;
import com.cyvevo.settings.AppSettings;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class SyncManager extends BaseSyncManager {

    public static final String INTENT_WRAPPER = "fr.tea.ebookreader.decitre.intent.action.SYNC_INTENT";
    public static final String EXTRA_SYNC_INFO = "fr.tea.ebookreader.decitre.intent.extra.INFO";
    public static final String EXTRA_SYNC_ERROR = "fr.tea.ebookreader.decitre.intent.extra.ERROR";
    public static final String EXTRA_SYNC_NET = "fr.tea.ebookreader.decitre.intent.extra.NET";
    public static final String EXTRA_BOOK_IDS = "fr.tea.ebookreader.decitre.intent.extra.BOOKS_IDS";

    public static final int REQUEST_GENERIC = 0;
    public static final int REQUEST_MANUAL = 1;
    public static final int REQUEST_SYNC_ON = 2;
    public static final int REQUEST_DELAYED_POLL = 3;
    public static final int REQUEST_READER_STOP = 4;
    public static final int REQUEST_READER_START = 5;
    public static final int REQUEST_BOOK_OPEN = 8;
    public static final int REQUEST_TAG_CNAGED = 9;
    public static final int SYNC_RESULT = 100;
    public static final int SYNC_IS_RUNNING = 101;
    public static final int SYNC_IS_IDLE = 102;

    public static final String SYNC_ERR_LOCKED_BY_SCANNER = "locked by scanner";
    public static final String SYNC_ERR_NETWORK_TIME_DIFF = "network time differ";
    public static final String SYNC_ERR_NETWORK_TIME_ERR = "network time error";

    static final int MSG_BROADCAST_INTENT = 1;

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully constructed instance to
     * other threads.
     */
    private static volatile SyncManager mInstance;

    public static SyncManager getInstance() {
        if (mInstance == null) {
            synchronized (SyncManager.class) {
                if (mInstance == null) {
                    mInstance = new SyncManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Either a DropboxManager or null. Each delegating method copies or tests it, and init swaps
     * it when the sync setting changes.
     */
    private volatile BaseSyncManager mSyncManager;

    public static boolean isBackupEnabled() {
        return AppSettings.Dropbox.isBackupEnabled();
    }

    public static boolean isSyncEnabled() {
        return AppSettings.Dropbox.isSyncEnabled();
    }

    public static boolean isSyncAuto() {
        return AppSettings.Dropbox.isSyncAuto();
    }

    public static boolean isWifiOnly() {
        return AppSettings.Dropbox.isSyncWifiOnly();
    }

    /**
     * True only for a connected active network, which must also be Wi-Fi when wifi is set. For
     * example, a connected mobile network with wifi true returns false.
     */
    public static boolean hasNetwork(Context context, boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        boolean hasNetwork = network != null && network.isConnected();
        return hasNetwork && (!wifi || network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Inspects only the single most recent task. It returns true when that task's top activity
     * belongs to a package starting with the given prefix.
     */
    public static boolean hasAnyActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
        for (ActivityManager.RunningTaskInfo rti : list) {
            if (rti.topActivity.getPackageName().startsWith("fr.tea.ebookreader.decitre"))
                return true;
        }
        return false;
    }

    public static final String ACTION_CHECK_SYNC = "fr.tea.ebookreader.decitre.intent.action.CHECK_SYNC";
    public static void checkSyncState(Context context) {
        Intent intent = new Intent(ACTION_CHECK_SYNC);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    public static final String ACTION_SYNC_STATE = "fr.tea.ebookreader.decitre.intent.action.SYNC_STATE";
    public static final String ACTION_START_SYNC = "fr.tea.ebookreader.decitre.intent.action.START_SYNC";

    public static void startAutoSync(Context context, int reason) {
        Intent intent = new Intent(ACTION_START_SYNC);
        intent.putExtra(EXTRA_SYNC_INFO, reason);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Runs on the main looper. Its only handled message broadcasts the Intent carried in msg.obj
     * through the application context, so the context passed to broadcastDelayed is not kept.
     */
    static Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_BROADCAST_INTENT:
                    GlobalUtils.getApplication().sendBroadcast((Intent) msg.obj);
                    break;
            }
        }
    };

    /**
     * Same broadcast as startAutoSync(context, reason), but posted to the main-thread handler
     * after the given delay in milliseconds.
     */
    public static void startAutoSync(Context context, int reason, long delay) {
        Intent intent = new Intent(ACTION_START_SYNC);
        intent.putExtra(EXTRA_SYNC_INFO, reason);
        intent.setPackage(context.getPackageName());
        broadcastDelayed(context, intent, delay);
    }

    private static final int ALARM_REQUEST_CODE = 2439;

    public static void broadcastDelayed(Context context, Intent intent, long delay) {
        handler.sendMessageDelayed(handler.obtainMessage(MSG_BROADCAST_INTENT, intent), delay);
    }

    public static void startManualSync(Context context) {
        Intent intent = new Intent(ACTION_START_SYNC);
        intent.putExtra(EXTRA_SYNC_INFO, SyncManager.REQUEST_MANUAL);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * EXTRA_SYNC_INFO carries the given status code, such as SYNC_IS_RUNNING or SYNC_IS_IDLE.
     * EXTRA_SYNC_ERROR is added only when a message is supplied.
     */
    static void sendSyncRunningBroadcast(Context context, int responce, String err_msg) {
        Intent intent = new Intent(ACTION_SYNC_STATE);
        intent.putExtra(EXTRA_SYNC_INFO, responce);
        if (err_msg != null)
            intent.putExtra(EXTRA_SYNC_ERROR, err_msg);
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

    /**
     * Always reports SYNC_RESULT, attaching the affected book ids and an error only when one is
     * given.
     */
    static void sendSyncResultBroadcast(Context context, long[] ids, String err_msg) {
        Intent intent = new Intent(ACTION_SYNC_STATE);
        intent.putExtra(EXTRA_SYNC_INFO, SyncManager.SYNC_RESULT);
        if (err_msg != null)
            intent.putExtra(EXTRA_SYNC_ERROR, err_msg);
        intent.putExtra(EXTRA_BOOK_IDS, ids);
        intent.setPackage(context.getPackageName());

        context.sendBroadcast(intent);
    }

    /**
     * Shows a toast only when sync is enabled and err_msg is one of the three known error strings.
     * Other messages, null or empty text, or a null activity show nothing. The network time
     * difference message stays up longer, and the chosen text is wrapped in the generic
     * sync_notify_error format.
     */
    public static void toastError(Activity activity, String err_msg) {
        if (activity != null && err_msg != null && err_msg.length() != 0 && isSyncEnabled()) {
            String msg;
            int length = Toast.LENGTH_SHORT;
            if (SYNC_ERR_NETWORK_TIME_DIFF.equals(err_msg)) {
                msg = activity.getString(R.string.sync_notify_msg_network_time_diffs);
                length = Toast.LENGTH_LONG;
            } else if (SYNC_ERR_NETWORK_TIME_ERR.equals(err_msg)) {
                msg = activity.getString(R.string.sync_notify_msg_network_time_error);
            } else if (SYNC_ERR_LOCKED_BY_SCANNER.equals(err_msg)) {
                msg = activity.getString(R.string.sync_notify_msg_clash_scanner);
            } else {
                return;
            }
            msg = activity.getString(R.string.sync_notify_error, msg);
            Toast.makeText(activity, msg, length).show();
        }
    }

    /**
     * The backend matches the sync setting when the singleton is first created.
     */
    private SyncManager() {
        init(isSyncEnabled());
    }
    
    /**
     * Rebuilds only when the requested state differs from whether a DropboxManager is present.
     * Enabling while one already exists keeps its session untouched.
     */
    public void updateCurrentManager(boolean enableSync) {
        if (enableSync != (mSyncManager instanceof DropboxManager)) {
            init(enableSync);
        }
    }

    /**
     * Enabling always creates a new DropboxManager and initialises it, which loads the stored
     * credentials. Disabling drops the backend.
     */
    @Override
    protected void init(boolean enableSync) {
        if (enableSync) {
            mSyncManager = new DropboxManager();
            mSyncManager.init(true);
        } else {
            mSyncManager = null;
        }
    }

    /**
     * Delegates without a null check, so sync must be enabled before authentication starts.
     */
    @Override
    public void startAuthentication(Context context) {
        mSyncManager.startAuthentication(context);
    }

    @Override
    public boolean authenticationSuccessful(Context context) {
        return mSyncManager == null ? false : mSyncManager.authenticationSuccessful(context);
    }

    @Override
    public boolean isLinked() {
        // Reports true when no backend exists, so a disabled sync never appears to need linking.
        return  mSyncManager == null ? true : mSyncManager.isLinked();
    }


    @Override
    public void logOut(Context context) {
        if (mSyncManager != null) {
            mSyncManager.logOut(context);
        }
    }

    @Override
    public String getServerSyncFolder() {
        return  mSyncManager == null ? null : mSyncManager.getServerSyncFolder();
    }

    @Override
    public Set<String> getServerFilenames(String serverFolderPath) throws Exception {
        return  mSyncManager == null ? Collections.<String>emptySet()
                : mSyncManager.getServerFilenames(serverFolderPath);
    }

    @Override
    public void downloadFile(String servicePath, File localFile) throws Exception {
        if (mSyncManager != null) {
            mSyncManager.downloadFile(servicePath, localFile);
        }
    }

    @Override
    public void uploadFile(File localFile, String servicePath) throws Exception {
        if (mSyncManager != null) {
            mSyncManager.uploadFile(localFile, servicePath);
        }
    }

    @Override
    public void removeFile(String servicePath) throws Exception {
        if (mSyncManager != null) {
            mSyncManager.removeFile(servicePath);
        }
    }

    @Override
    public boolean createFolders(String fullPath) throws Exception {
        return  mSyncManager == null ? true  : mSyncManager.createFolders(fullPath);
    }

    @Override
    public void createFolder(String fullPath) throws Exception {
        if (mSyncManager != null) {
            mSyncManager.createFolder(fullPath);
        }
    }

    /**
     * Reads the field once into a local so a concurrent init cannot change it mid-call. With no
     * backend, only this manager's abort flag is set.
     */
    @Override
    void abort(Handler handler) {
        BaseSyncManager syncManager = mSyncManager;
        if (syncManager == null) {
            setAbort(true);
        } else {
            syncManager.abort(handler);
        }
    }
}
