/*
 * Holds the process-wide state of the reader application and the helpers most of its screens
 * share. Startup runs in a fixed order: initLightGlobals records the Application, decodes the
 * package version and finds the native library directory. initGlobals then decides whether
 * resources and the database need migrating, loads the native libraries, initialises the native
 * core and loads MIME types and translations. When migration is needed in the main process,
 * initGlobals stops early and doMigration later does the copying and database work while reporting
 * progress. The outcome is kept in the static initializationError field. The other helpers start
 * the scanner service through intents, resolve storage paths, read text from assets, archives or
 * disk, parse themes with Jackson, shrink picked images and forward calls to native methods.
 */
package com.cyvevo.books;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvevo.books.dataholder.DataHolderConnector;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.fonts.FontFileInfo;
import com.cyvevo.books.fonts.FontManagerAndroid;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.readrate.RRBookIdRequest;
import com.cyvevo.test.TestsHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.lanlelin.ui.theme.model.ColorInfo;
import net.lanlelin.ui.theme.model.ThemeInfo;

import org.acra.ACRA;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class contain static methods used by many activities.
 *
 */
public class GlobalUtils {

    // extras
    public static final String EXTRA_START_INTENT = "reader_start_intent";
    public static final String EXTRA_NUM_BOOK_PORTION = "num_book_portion";
    public static final String EXTRA_ACTION = "action";
    public static final String EXTRA_LAUNCH_REDER_LOCATION = "launch.reader.location";
    public static final String EXTRA_LAUNCH_REDER_FROM = "launch.reader.from";
    public static final String EXTRA_LAUNCH_READER_ONLY = "launch.reader.only";

    /**
     * Scanner extra keys; scanFile puts its tag-pair bundle under
     * EXTRA_SCANNER_SCAN_FILE_TAG_PAIRS and its tag bundle under EXTRA_SCANNER_SCAN_FILE_TAGS.
     */
    public static final String EXTRA_SCANNER_SCAN_FILE_PATH = "fr.tea.ebookreader.decitre.bookscanner.extra.EXTRA_SCANNER_SCAN_FILE_PATH";
    public static final String EXTRA_SCANNER_SCAN_FILE_TAGS = "fr.tea.ebookreader.decitre.bookscanner.extra.SCANNER_SCAN_FILE_TAGS";
    public static final String EXTRA_SCANNER_SCAN_FILE_SCANNED = "fr.tea.ebookreader.decitre.bookscanner.extra.SCANNER_SCAN_FILE_SCANNED";
    public static final String EXTRA_SCANNER_SCAN_FILE_TAG_PAIRS = "fr.tea.ebookreader.decitre.bookscanner.extra.SCANNER_SCAN_FILE_TAG_PAIRS";

    // actions
    public static final String ACTION_BOOK_SCANNER_SCAN_START = "fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_START";
    public static final String ACTION_BOOK_SCANNER_SCAN_COMPLETE = "fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_COMPLETE";
    public static final String ACTION_BOOK_SCANNER_ADD_NEW_BOOK = "fr.tea.ebookreader.decitre.bookscanner.action.BOOK_SCANNER_ADD_NEW_BOOK";

    public static final String ACTION_DOCUMENT_LOADED = "fr.tea.ebookreader.decitre.action.DOCUMENT_LOADED";
    public static final String ACTION_DOCUMENT_ERROR = "fr.tea.ebookreader.decitre.action.DOCUMENT_ERROR";

    public static final String ACTION_PREINSTALLED_BOOKS_WAS_ADDED = "fr.tea.ebookreader.decitre.bookscanner.action.PREINSTALLED_BOOKS_WAS_ADDED";

    /**
     * These are the intent actions used by scanFile, launchBookscannerServiceForce and
     * relaunchBookscannerServiceForce when they start ReaderDataService.
     */
    public static final String ACTION_SCANNER_SCAN_FILE = "fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_SCAN_FILE";
    public static final String ACTION_SCANNER_SCAN = "fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_SCAN";
    public static final String ACTION_SCANNER_RESCAN_FORCE = "fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_RESCAN_FORCE";

    public static final String ACTION_SCANNER_SCAN_FILE_COMPLETED = "fr.tea.ebookreader.decitre.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED";

    /**
     * launchBookscannerServiceForce sends this as the value of the EXTRA_ACTION extra, not as the
     * intent action.
     */
    public static final String ACTION_SCAN_FORCE = "fr.tea.ebookreader.decitre.bookscanner.action.SCAN_FORCE";
    public static final String ACTION_LOCALE_CHANGED = "fr.tea.ebookreader.decitre.intent.action.LOCALE_CHANGED";
    // libraries
    public static final String LIB_PBBOOKS_JNI = "pbbookshelf_jni";
    /**
     * initGlobals and doMigration load LIB_GNUSTL_SHARED, LIB_PB_READER and LIB_PBBOOKS_JNI, in
     * that order, before any native method of this class is called.
     */
    public static final String LIB_PBBOOKVIEWER_JNI = "pbbookviewer_jni";
    public static final String LIB_PB_READER = "pb_reader";
    public static final String LIB_GNUSTL_SHARED = "gnustl_shared";
    /** MESSAGE TAGS for server */
    public static final String TAG_SERVER_BOOK_ID = "doc.bookland.book_id";
    public static final String TAG_SERVER_BOOK_IS_SAMPLE = "doc.tea.book_is_sample";
    public static final String TAG_PREINSTALLED = "tea.preinstalled";
    private final static String TAG = "GlobalUtils";
    /**
     * The application object
     */
    private static Application sApplication;
    /** The name of native library directory */
    private static String sNativeLibraryDir;
    /**
     * Set from the native "app.profile" property once storage is usable. An empty or null value
     * falls back to "default", and getProfileName also returns "default" while this field is still
     * null.
     */
    private static String sProfileName;
    /**
     * Created and bound only in processes other than the main, scanner and thumbnail-generator
     * ones, so getDataHolderConnector returns null in those three.
     */
    private static DataHolderConnector dhConnector;
    private static String versionName;
    /**
     * Interned text after the last dot of versionName, or "release". It stays null when the
     * package lookup in initLightGlobals fails.
     */
    private static String versionType;
    /**
     * Holds the lowest four decimal digits of the package versionCode, so a non-negative code
     * always gives 0..9999 here.
     */
    private static int versionCode;
    private static Translations sTranslations;
    /**
     * Starts non-null, so a caller that checks it before startup finishes sees a failure.
     * initGlobals sets it to null only on its success path, and doMigration clears it at its
     * start.
     */
    private static Throwable initializationError = new ExceptionInInitializerError("Not initialized yet");
    /**
     * Reason codes carried by InitializationError. NEED_INITIALIZATION and NEED_MIGRATION tell the
     * main process to run doMigration, and NEED_SDCARD marks unusable storage. The ERR_ codes come
     * from a repeat init, a failed native init and a failed database migration.
     */
    public static final int INIT_MSG_NEED_INITIALIZATION = 1;
    public static final int INIT_MSG_NEED_MIGRATION = 2;
    public static final int INIT_MSG_NEED_SDCARD = 3;
    public static final int INIT_MSG_ERR_INITIALIZED = 4;
    public static final int INIT_MSG_ERR_NATIVE_LIBS = 5;
    public static final int INIT_MSG_ERR_DATABADE = 6;

    // preinstalled books
    public static final int PIB_BOOK_IS_PREINSTALLED = 1;
    /**
     * Bit flags stored per asset name in the pre-installed-books preferences. checkResources tests
     * PIB_BOOK_IS_PREINSTALLED with a bitwise and, so a stored 3 still counts as installed.
     */
    public static final int PIB_BOOK_WAS_ADD_TO_FAVORIITE = 2;

    /**
     * Asset folder listed by checkResources and preparePreinstalledBooksToRestore; each file name
     * in it also serves as its preference key.
     */
    private static final String PREINSTALL_BOOKS_ASSETS_DIR = "predinstall_books";
    private static final String PREINSTALL_BOOKS_PREFS      = "pre_installed_books";
    /**
     * Filled by loadMimeTypes; getMimeType and getExtension need that to have run, because before
     * it this field is null.
     */
    private static MimeTypes sMimeTypes;

    /**
     * Caches the name resolved by getMyProcessName, including its fallback value.
     */
    private static String sMyProcessName;

    /**
     * Gets the error related to creating application. If error is {@code
     * InitializationError} then {@code InitializationError.reason} contain the
     * reason of impossibility to use application (see INIT_MSG_* constants).
     *
     * @return The error related to creating application
     */
    public static Throwable getInitializationError() {
        return initializationError;
    }

    /**
     * Records the Application and derives the version fields. A second call throws
     * INIT_MSG_ERR_INITIALIZED inside the try; the catch stores it in initializationError and the
     * first Application stays in place. No failure ever reaches the caller.
     */
    @SuppressLint("NewApi")
    public static void initLightGlobals(Application context) {
        try {
            if (sApplication != null) {
                throw new InitializationError(INIT_MSG_ERR_INITIALIZED);
            }
            sApplication = context;

            try {
                // Reset first so that a failed package lookup leaves versionName empty rather than
                // null.
                versionName = "";
                int vc = sApplication.getPackageManager().getPackageInfo(sApplication.getPackageName(), 0).versionCode;
                // The package code packs fields in decimal. For example, 1430123 gives versionCode
                // 1430123 % 10000 = 123, api 1430123 / 100000 = 14, and cpu (1430123 - 1400000) /
                // 10000 = 3. api and cpu are only logged.
                versionCode = vc % 10000;
                int api = vc / 100000;
                int cpu = (vc - (api * 100000)) / 10000;
                versionName = sApplication.getPackageManager().getPackageInfo(sApplication.getPackageName(), 0).versionName;

                // The type is the text after the last dot: "2.1.5.beta" gives "beta". "2.1.5"
                // gives "5", whose first char is below 'A', so it becomes "release". With no dot,
                // lastIndexOf returns -1 and the whole name is used.
                int p = versionName.lastIndexOf('.');
                // Interned so that initGlobals can compare it with the "release" literal by
                // identity.
                versionType = versionName.substring(p + 1).intern();
                if (versionType.length() == 0 || versionType.charAt(0) < 'A') {
                    versionType = "release";
                }

                if (Log.I) {
                    Log.i(TAG, "Version name '%s', code %d: api %d, cpu %d, version %d, type %s",
                          versionName, vc, api,cpu, versionCode, versionType);
                }

            } catch (PackageManager.NameNotFoundException e) {
            }

            // ApplicationInfo.nativeLibraryDir is only available from Gingerbread on; older
            // systems get the conventional /data/data/<package>/lib path built by hand.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
                sNativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
            } else {
                sNativeLibraryDir = "/data/data/" + context.getPackageName() + "/lib";
            }

        } catch (Throwable tr) {
            Log.e(TAG, "catch tr=" + tr);
            // Any failure, including a repeat call, is recorded here instead of being thrown.
            // Processes other than the main one also pause 500 ms before returning.
            initializationError = tr;
            try {
                if (!context.getPackageName().equals(getMyProcessName()))
                    Thread.sleep(500);
            } catch (InterruptedException e) { }
        }
    }

    /**
     * Must be called when application started. If initialization failed the
     * 'initializationError' is set not to null.
     *
     * @param context The application object
     */
    @SuppressLint("NewApi")
    public static void initGlobals(Application context) {
        // The light part runs first, so sApplication, the version fields and the native library
        // dir are set before the checks below use them.
        initLightGlobals(context);
        try {
            // versionType is interned, so this identity test matches a "release" type. Crash
            // reporting is set up for every other type, including the null left by a failed
            // package lookup.
            if (GlobalUtils.versionType != "release") {
                ACRA.init(sApplication);
            }

            // Every process of the app runs this. The main process starts the tracker, the scanner
            // and thumbnail processes skip setup, and any other process binds a
            // DataHolderConnector.
            final String myProcessName = getMyProcessName();

            if ("fr.tea.ebookreader.decitre".equals(myProcessName)) {
                //TRACKER: Tracking the Main Process Name.
                GA_TrackerCommands.initializeGa(true);
            } else if ("fr.tea.ebookreader.decitre:scanner".equals(myProcessName)) {
                // nothing to set up for the scanner process
            } else if ("fr.tea.ebookreader.decitre:generator_thumbs".equals(myProcessName)) {
                // nothing to set up for the thumbnail generator process
            } else {
                dhConnector = new DataHolderConnector();
                dhConnector.bind();
            }

            String dbfile = getDatabaseFile();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sApplication);
            // These hold the resource version and name saved by the last completed migration. The
            // defaults 0 and "" mean no migration has ever completed.
            int oldVersionCode = prefs.getInt("app_resources_version", 0);
            String oldVersionName = prefs.getString("app_resources_name", "");
            boolean isDbStorageMounted = isDbStorageMounted();

            // Migration is needed only when storage is usable and one of four things holds: the
            // stored code is older, the name differs, the database file is gone, or the stored
            // code is 10000 or more, which versionCode can never reach. For example, stored
            // 122/"2.1.4" against current 123/"2.1.5" migrates; the same code and name with the
            // database present does not.
            boolean needMigration =
                  isDbStorageMounted
                        && (oldVersionCode < versionCode
                              || !versionName.equals(oldVersionName)
                              || !new File(dbfile).exists()
                              || oldVersionCode >= 10000);

            if (needMigration) {
                Log.e(TAG, "Need to migrate from version "+oldVersionCode+" to "+versionCode);
                // Only the main process may migrate. Any other process pauses 250 ms and exits
                // instead of loading native code against unmigrated resources.
                if (!sApplication.getPackageName().equals(getMyProcessName())) {
                    Log.e(TAG, "Cannot migrate in process "+getMyProcessName()+"; starting StartActivity");
                    Log.e(TAG, "Waiting for main migration process start...");
                    try {
                        Thread.sleep(250);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // The compiler does not know that System.exit never returns, so the throw
                    // makes this branch end here.
                    System.exit(0);
                    throw new Error("Cannot exit JVM");
                }
                // The main process does not migrate here. It records whether this is a first
                // install (stored code 0) or an upgrade and returns before any native library is
                // loaded, leaving the work to doMigration.
                int msg = (oldVersionCode == 0) ? INIT_MSG_NEED_INITIALIZATION : INIT_MSG_NEED_MIGRATION;
                initializationError = new InitializationError(msg);
                return;
            }

            // Load the native library
            System.loadLibrary(GlobalUtils.LIB_GNUSTL_SHARED);
            // Every native method declared below resolves only after these loads.
            System.loadLibrary(GlobalUtils.LIB_PB_READER);
            System.loadLibrary(GlobalUtils.LIB_PBBOOKS_JNI);

            // A null ANDROID_ID is replaced by an empty string before it reaches the native init.
            String deviceId = Settings.Secure.getString(sApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null) deviceId = "";

            // The native core receives the internal and external resource dirs, the native library
            // dir, the OS release, the model and the device id. A false result becomes
            // ERR_NATIVE_LIBS, which the catch below stores like any other failure.
            if (!initBasePlugins0(getResourcesDir(), getExternalResourcesDir(),
                    getNativeLibraryDir(), Build.VERSION.RELEASE, Build.MODEL, deviceId)) {
                throw new InitializationError(INIT_MSG_ERR_NATIVE_LIBS);
            }
            // Missing storage is not thrown: the native code stays loaded, initializationError
            // carries NEED_SDCARD, and the profile, MIME types and translations stay unloaded.
            if (!isDbStorageMounted) {
                Log.e(TAG, "sdcard not mounted");
                initializationError = new InitializationError(INIT_MSG_NEED_SDCARD);
            } else {
                sProfileName = getAppPropertyValue0("app.profile");
                if (sProfileName == null || sProfileName.length() == 0) {
                    sProfileName = "default";
                }
                // Cleared before the loaders run, so if loadMimeTypes or loadTranslations throws,
                // the catch below replaces the null with that error.
                initializationError = null;
                loadMimeTypes();
                loadTranslations();
                new TestsHelper(context);
            }
        } catch (Throwable tr) {
            Log.e(TAG, "catch tr=" + tr);
            initializationError = tr;
            try {
                if (!context.getPackageName().equals(getMyProcessName()))
                    Thread.sleep(500);
            } catch (InterruptedException e) { }
        }
    }

    /**
     * Receives a string resource id for each doMigration step, with optional format arguments such
     * as the version name or the error text.
     */
    public interface InitProgressCallback {
        void onProgressMessage(int msg_id, Object... format_args);
    }

    /**
     * Runs the heavy part of startup and reports each step to callback on the calling thread. It
     * copies resources, loads native code, migrates the database, regenerates the font config and
     * finally saves the new version. Failures are stored in initializationError and reported with
     * init_msg_initialization_error instead of being thrown.
     */
    public static void doMigration(InitProgressCallback callback) {
        boolean needMigration;
        // Cleared up front; the storage check or the catch below set it again when something
        // fails.
        initializationError = null;
        try {
            String dbfile = getDatabaseFile();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(sApplication);
            int oldVersionCode = prefs.getInt("app_resources_version", 0);
            String oldVersionName = prefs.getString("app_resources_name", "");
            boolean isDbStorageMounted = isDbStorageMounted();

            // This is the same test as in initGlobals. When it is false, only the libraries, the
            // native init, the profile, the MIME types and the translations are handled.
            needMigration =
                  isDbStorageMounted
                        && (oldVersionCode < versionCode
                              || !versionName.equals(oldVersionName)
                              || !new File(dbfile).exists()
                              || oldVersionCode >= 10000);

            if (needMigration) {
                if (oldVersionCode == 0)
                    callback.onProgressMessage(R.string.init_msg_initializing_version, versionName);
                else
                    callback.onProgressMessage(R.string.init_msg_migrating_to_version, versionName);

                Log.e(TAG, "Need to migrate from version " + oldVersionCode + " to " + versionCode);
                // A call from a non-main process raises an Error; the Throwable handler below
                // catches it and reports it as an init error.
                if (!sApplication.getPackageName().equals(getMyProcessName())) {
                    throw new Error("Wrong migration process");
                }
                Log.e(TAG, "Migrating in process " + getMyProcessName());

                callback.onProgressMessage(
                        (oldVersionCode == 0) ? R.string.init_msg_unpacking_resources : R.string.init_msg_updating_resources);
                // The assets are copied before the native core is initialised with the resource
                // dir. Copy failures inside are only logged, so this step does not abort the
                // migration.
                checkResources();
            }

            callback.onProgressMessage(R.string.init_msg_loading_native_libs);

            // These are the same three libraries, loaded here because initGlobals returned before
            // its own loads. Loading a library that is already loaded has no effect.
            System.loadLibrary(GlobalUtils.LIB_GNUSTL_SHARED);
            System.loadLibrary(GlobalUtils.LIB_PB_READER);
            System.loadLibrary(GlobalUtils.LIB_PBBOOKS_JNI);

            String deviceId = Settings.Secure.getString(sApplication.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId == null) deviceId = "";

            if (!initBasePlugins0(getResourcesDir(), getExternalResourcesDir(),
                    getNativeLibraryDir(), Build.VERSION.RELEASE, Build.MODEL, deviceId)) {
                throw new InitializationError(INIT_MSG_ERR_NATIVE_LIBS);
            }
            if (!isDbStorageMounted) {
                Log.e(TAG, "sdcard not mounted");
                initializationError = new InitializationError(INIT_MSG_NEED_SDCARD);
            } else {

                if (needMigration) {
                    callback.onProgressMessage(
                            (oldVersionCode == 0) ? R.string.init_msg_creating_database : R.string.init_msg_migrating_database);
                    // migrateDB0 is native, so it must run after the loads above. A false result
                    // aborts before the version is saved, so the next start tries the migration
                    // again.
                    if (!migrateDB0(getDatabaseFile())) {
                        throw new InitializationError(INIT_MSG_ERR_DATABADE);
                    }
                    // Remove device keys
                    File rdir = new File(getResourcesDir());
                    // The deletion runs only when devicesalt exists; the other three files are
                    // removed together with it, and every delete result is ignored.
                    File devsalt = new File(rdir, "devicesalt");
                    if (devsalt.exists()) {
                        devsalt.delete();
                        new File(rdir, "device").delete();
                        new File(rdir, "device.xml").delete();
                        new File(rdir, "activation.xml").delete();
                    }
                }

                if (needMigration) {
                    callback.onProgressMessage(R.string.init_msg_scanning_fonts);
                    // The font config is regenerated only when fonts.json is absent from the
                    // external resources dir. checkResources writes its own copy under the
                    // internal fonts folder, which this check does not look at.
                    if (!(new File(getExternalResourcesDir() + "/fonts.json")).exists()) {
                        Log.i(TAG, "Generating font config files...");
                        FontManagerAndroid fmgr = new FontManagerAndroid();
                        fmgr.initialize();
                        fmgr.updateConfig();
                        Log.i(TAG, "Font config files generated!");
                    }
                }

                if (needMigration) {
                    callback.onProgressMessage(
                          (oldVersionCode == 0) ? R.string.init_msg_finishing_initialization : R.string.init_msg_finishing_migration);
                    // The version code and name are written last, so any earlier failure keeps the
                    // old values and the next launch migrates again.
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("app_resources_version", versionCode);
                    edit.putString("app_resources_name", versionName);
                    edit.commit();
                    // This clears a flag in the separate "settings" preference file, not in the
                    // default preferences that hold the version.
                    getSharedPreference().edit().putBoolean("pref.scanner.launch.first", false).commit();
                    Log.i(TAG, "Migration complete!");
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    Log.i(TAG, "Migration delay complete!");
                }

                sProfileName = getAppPropertyValue0("app.profile");
                if (sProfileName == null || sProfileName.length() == 0) {
                    sProfileName = "default";
                }
                loadMimeTypes();
                loadTranslations();
            }
        } catch (Throwable tr) {
            Log.e(TAG, "catch tr=" + tr);
            initializationError = tr;
            callback.onProgressMessage(R.string.init_msg_initialization_error, tr.toString());
        }
    }

    /**
     * Returns true only when external storage is mounted and the hidden app folder exists or can
     * be created. On API 23 and later the write-storage permission must also be granted. Creating
     * the folder is a side effect of the check.
     */
    public static boolean isDbStorageMounted() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File dir = new File(Environment.getExternalStorageDirectory(), ".decitre");
            if (dir.exists() || dir.mkdirs()) {
                if (Build.VERSION.SDK_INT < 23) {
                    return true;
                }

                int res = sApplication.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return res == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }

    /**
     * Gets the application object
     *
     * @return The application object
     */
    public static Application getApplication() {
        return sApplication;
    }

    /**
     * Returns null in the main, scanner and thumbnail processes, and before initGlobals has run.
     */
    public static DataHolderConnector getDataHolderConnector() {
        return dhConnector;
    }

    public static int getVersionCode() {
        return versionCode;
    }

    public static String getVersionType() {
        return versionType;
    }

    /**
     * Native call: it needs the libraries loaded by initGlobals or doMigration.
     */
    public static String getAppPropertyValue(String qname) {
        return getAppPropertyValue0(qname);
    }

    /**
     * Native errors, including a missing library, are logged and swallowed, so a failed set is
     * silent to the caller.
     */
    public static void setAppPropertyValue(String qname, String value) {
        try {
            setAppPropertyValue0(qname, value);
        } catch (Throwable t) {
            Log.e("reader_app", t, "Error setting property: " + qname);
        }
    }

    public static void saveAppSettings() {
        saveAppSettings0();
    }

    public static void loadAppSettings() {
        loadAppSettings0();
    }

    public static String[] getSupportedExtentions() {
        return getSupportedExtentions0();
    }

    public static String getHumanFrendlyMimeType(String mime) {
        return getHumanFrendlyMimeType0(mime);
    }

    public static String getMimeTypeFromHumanFrendly(String human_mime) {
        return getMimeTypeFromHumanFrendly0(human_mime);
    }

    public static Integer getNetTimeDelta() {
        return getNetTimeDelta0();
    }

    public static String getNativeLibraryDir() {
        return sNativeLibraryDir;
    }

    public static String getProfileName() {
        return (sProfileName == null) ? "default" : sProfileName;
    }

    /**
     * Launch book scanner service
     *
     * @param context
     */
    public static void launchBookscannerServiceForce(Context context) {
        try {
            Intent scanIntent = new Intent(GlobalUtils.ACTION_SCANNER_SCAN);
            scanIntent.setClass(context, ReaderDataService.class);
            scanIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // The force request travels in the EXTRA_ACTION extra; the intent action itself is the
            // plain scan action.
            scanIntent.putExtra(GlobalUtils.EXTRA_ACTION, GlobalUtils.ACTION_SCAN_FORCE);

            // A failure to start the service is only logged.
            context.startService(scanIntent);
        } catch(Exception e) {
            Log.e(TAG, e, "Can't start book scanner service");
        }
    }

    /**
     * Re-launch book scanner service with force for all books
     *
     * @param context
     */
    public static void relaunchBookscannerServiceForce(Context context) {
        try {
            // The rescan uses its own action and carries no extras.
            Intent scanIntent = new Intent(GlobalUtils.ACTION_SCANNER_RESCAN_FORCE);
            scanIntent.setClass(context, ReaderDataService.class);
            scanIntent.addCategory(Intent.CATEGORY_DEFAULT);
            context.startService(scanIntent);
        } catch (Exception e) {
            Log.e(TAG, e, "Can't start book scanner service");
        }
    }

    public static void preinstallBookWasAdded(Context context) {
        // Unlike the other service starters, this one does not catch a failure to start the
        // service, so the failure reaches the caller.
        Intent scanIntent = new Intent(GlobalUtils.ACTION_PREINSTALLED_BOOKS_WAS_ADDED);
        scanIntent.setClass(context, ReaderDataService.class);
        context.startService(scanIntent);
    }

    public static void scanFile(Context context,
                                String filePath,
                                Map<String, String> tagPairMap,
                                Map<BookTags, String> tagMap) {

        try {
            Intent scanIntent = new Intent(GlobalUtils.ACTION_SCANNER_SCAN_FILE);
            // The file path travels as a file: URI in the intent data. A null path throws inside
            // the try and is only logged.
            scanIntent.setData(Uri.fromFile(new File(filePath)));
            scanIntent.setClass(context, ReaderDataService.class);
            // Each map becomes its own Bundle under its own extra and is added only when it is
            // non-null and non-empty. BookTags keys are stored under the string returned by
            // key.name().
            if (tagPairMap != null && !tagPairMap.isEmpty()) {
                Bundle args = new Bundle();
                for (String key : tagPairMap.keySet()) {
                    String value = tagPairMap.get(key);
                    args.putString(key, value);
                }
                scanIntent.putExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_TAG_PAIRS, args);
            }

            if (tagMap != null && !tagMap.isEmpty()) {
                Bundle args = new Bundle();
                for (BookTags key : tagMap.keySet()) {
                    String value = tagMap.get(key);
                    args.putString(key.name(), value);
                }
                scanIntent.putExtra(GlobalUtils.EXTRA_SCANNER_SCAN_FILE_TAGS, args);
            }

            context.startService(scanIntent);
        } catch (Exception e) {
            Log.e(TAG, e, "Can't start book scanner service");
        }

    }

    /**
     * Needs loadMimeTypes to have run; before that, sMimeTypes is null.
     */
    public static String getMimeType(final String extension) {
        return sMimeTypes.getMimeType(extension);
    }

    /***
     * Checks the intent to see if it corresponds to a adobe drm file
     * @param i The intent to check
     * @return true if data file is DRM protected
     */
    public static boolean checkAdobeDrm(Intent i) {
        String mimeType = i.getType();

        // The result is true outright when the intent's MIME type equals the one tested here.
        // Otherwise the name decides: for file, http and https URIs the last path segment must end
        // in "acsm" in any case, so "Book.ACSM" matches. Other schemes, a missing URI or an empty
        // segment or scheme give false.
        if (TextUtils.isEmpty(mimeType) ||
                !mimeType.equals("application/vnd.adobe.adept+xml")) {
            Uri uri = i.getData();

            if (uri != null) {
                String lastPath = uri.getLastPathSegment();
                String scheme = uri.getScheme();
                if (TextUtils.isEmpty(lastPath) || TextUtils.isEmpty(scheme)) {
                    return false;
                }
                if (scheme.equals("file")) {
                    //TODO: bad way (or not?). Must check if it is really an adobe file
                    return lastPath.toLowerCase(Locale.getDefault()).endsWith("acsm");
                } else if (scheme.equals("http") || scheme.equals("https")) {
                    // This reads the same segment as lastPath above, again, for the web case.
                    String path = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(path)) {
                        return false;
                    } else {
                        return path.toLowerCase(Locale.getDefault()).endsWith("acsm");
                    }
                }
            }
            return false;

        } else {
            return true;
        }
    }

    /**
     * Gets the launcher icon size
     *
     * @param context
     * @return launcher icon size in pixels
     */
    @SuppressLint("NewApi")
    public static int getLauncherIconSize(Context context) {
        // From Honeycomb on, the size comes from ActivityManager; older systems read the fixed
        // launcher_icon_size dimension.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final ActivityManager activityManager = (ActivityManager)context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            return activityManager.getLauncherLargeIconSize();
        } else {
            final Resources resources = context.getResources();
            return resources.getDimensionPixelSize(R.dimen.launcher_icon_size);
        }
    }

    public static String getExtension(final String mimeType) {
        return sMimeTypes.getExtension(mimeType);
    }

    public static void startAboutActivity(final Context context) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), "com.cyvevo.bookutils.activities.AboutActivity");
        // NEW_TASK lets a non-activity context, such as the Application, start the activity. The
        // same holds for the two starters below.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void startReadRateActivity(final Context context) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    public static void startOpdsSettingsActivity(final Context context) {
        Intent i = new Intent();
        i.setClassName(context.getPackageName(), "com.cyvevo.bookstall.simpleandroid.settings.OpdsSettingsActivity");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    @SuppressLint("InlinedApi")
    public static long loadTimeAbbyyLingvoClick() {
        final Application context = GlobalUtils.getApplication();
        // MODE_MULTI_PROCESS lets the app's processes share this file. A result of -1 means no
        // click time has been saved yet.
        SharedPreferences start_prefs = context.getSharedPreferences("reader_google_analytics", Context.MODE_MULTI_PROCESS);
        return start_prefs.getLong("abbyy_download_app_link_click_time", -1);
    }

    @SuppressLint("InlinedApi")
    public static void saveTimeAbbyyLingvoClick(long time) {
        final Application context = GlobalUtils.getApplication();
        SharedPreferences start_prefs = context.getSharedPreferences("reader_google_analytics", Context.MODE_MULTI_PROCESS);
        start_prefs.edit().putLong("abbyy_download_app_link_click_time", time).commit();
    }

    @SuppressLint("InlinedApi")
    public static void recordStartActivity(String name, String uri) {
        final Application context = GlobalUtils.getApplication();
        SharedPreferences start_prefs = context.getSharedPreferences("start", Context.MODE_MULTI_PROCESS);
        String startAct = start_prefs.getString("start.act", "");
        String startUri = start_prefs.getString("start.uri", "");
        // A write happens only when the name or the URI differs from the stored values. A null uri
        // never equals the stored string, so each such call writes and removes "start.uri". Write
        // errors are ignored.
        if (!name.equals(startAct) || !startUri.equals(uri)) {
            try {
                SharedPreferences.Editor edit = start_prefs.edit();

                edit.putString("start.act", name);
                if (uri != null) {
                    edit.putString("start.uri", uri);
                } else {
                    edit.remove("start.uri");
                }
                edit.commit();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Parse errors are rethrown as RuntimeException, which initGlobals and doMigration catch and
     * store as the init error.
     */
    private static void loadMimeTypes() {
        final MimeTypeParser mtp = new MimeTypeParser();

        final XmlResourceParser in = sApplication.getResources().getXml(R.xml.mimetypes);
        try {
            sMimeTypes = mtp.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e(TAG, e, "loadMimeTypes - XmlPullParserException");
            throw new RuntimeException("loadMimeTypes: XmlPullParserException");
        } catch (IOException e) {
            Log.e(TAG,e, "loadMimeTypes: IOException");
            throw new RuntimeException("loadMimeTypes: IOException");
        }
    }

    public static String getTranslation(String key){
        return sTranslations.translate(key);
    }
    public static String getTranslationRaw(String key){
        return sTranslations.translate_raw(key);
    }

    public static void loadTranslations() {
        final XmlResourceParser in;
        // The language comes from the native settings, so the native libraries must be loaded
        // first.
        String lang = getAppPropertyValue("app.gui.language");
        XmlResourceParser tmp = null;

        // The lookup order works like this. A non-empty, non-English code such as "de" opens the
        // asset res/xml-de/translations.xml, and "en" opens res/xml/translations.xml. When that
        // asset is missing, or the code is empty, the compiled R.xml.translations resource is
        // used.
        if (lang.length() != 0 && !lang.equals("en")) {
            try {
                tmp = sApplication.getAssets().openXmlResourceParser("res/xml-" + lang + "/translations.xml");
            } catch (IOException e) {
                tmp = null;
            }
        }
        if (lang.equals("en")) {
            try {
                tmp = sApplication.getAssets().openXmlResourceParser("res/xml/translations.xml");
            } catch (IOException e) {
                tmp = null;
            }
        }
        if (tmp == null) {
            tmp = sApplication.getResources().getXml(R.xml.translations);
        }
        in = tmp;

        try {
            sTranslations = Translations.fromXmlResource(in);
        } catch (XmlPullParserException e) {
            Log.e(TAG, e, "loadMimeTypes - XmlPullParserException");
            throw new RuntimeException("loadMimeTypes: XmlPullParserException");
        } catch (IOException e) {
            Log.e(TAG,e, "loadMimeTypes: IOException");
            throw new RuntimeException("loadMimeTypes: IOException");
        }
    }

    /**
     * Returns a String where all reserved HTML characters are properly escaped.
     *
     * @param text
     *         The text to convert to HTML.
     *
     * @return The processed string.
     */
    public static String escapeHtml(CharSequence text) {
        if (text == null) return null;
        // A null input returns null. The builder starts at the input length, and each entity makes
        // the output longer.
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if (c == '<') {
                out.append("&lt;");
                continue;
            }
            if (c == '>') {
                out.append("&gt;");
                continue;
            }
            if (c == '&') {
                out.append("&amp;");
                continue;
            }

            // Every char outside printable ASCII (' ' to '~') becomes a numeric entity; for
            // example 'é' becomes "&#233;". Double and single quotes pass through unchanged.
            if (c > '~' || c < ' ') {
                out.append("&#" + (int)c + ';');
                continue;
            }
            // A run of n spaces becomes n-1 "&nbsp;" followed by one plain space. For example, "a
            // b" becomes "a&nbsp; b".
            if (c == ' ') {
                while (i + 1 < text.length()
                        && text.charAt(i + 1) == ' ') {
                    out.append("&nbsp;");
                    i++;
                }
                out.append(' ');
                continue;
            }
            out.append(c);
        }
        return out.toString();
    }

    /***
     * Gets the downloads dir depending of the version of the API
     * @return A file representing the downloads dir
     */
    @SuppressLint("NewApi")
    public static File getDownloadDir() {
        // The candidates are tried in order: the public Downloads folder (API 8 and later), the
        // system download cache, then the app cache dir. Each is accepted when mkdirs creates it
        // or it already is a directory.
        boolean FROYO = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO;
        if (FROYO) {
            final File d = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (d.mkdirs() || d.isDirectory())
                return d;

        }
        File d = Environment.getDownloadCacheDirectory();
        if (!d.mkdirs() && !d.isDirectory())
            d = getApplication().getCacheDir();
        return d;
    }

    public static void copyStream(InputStream is, OutputStream os, boolean close) {
        try {
            // Copies in 1024-byte chunks. A read or write exception ends the copy quietly and
            // leaves in os whatever was written so far. With close set, both streams are still
            // closed, each in its own try.
            byte[] bytes = new byte[1024];
            int count;
            while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                os.write(bytes, 0, count);
            }
        } catch (Exception e) {
            ;
        }
        if (close) {
            try { is.close(); } catch (Exception e) {;}
            try { os.close(); } catch (Exception e) {;}
        }
    }

    public static ThemeInfo readThemeFrom(String assets_dir, String fn) {
        try {
            // Returns null when the text can't be read or parsed; errors are only printed.
            String jstr = readFileFrom(assets_dir, fn);
            if (jstr == null) return null;
            ThemeInfo ret = null;
            // Called as a static method before every parse, ahead of creating the mapper.
            ColorInfo.ColorDeserializer.resetColors();
            ObjectMapper mapper = new ObjectMapper();
            Reader inp = new StringReader(jstr);
            // These settings relax the JSON syntax: unquoted field names, comments, single-quoted
            // strings and a backslash before any character are all accepted in theme files.
            mapper.configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);
            mapper.configure(JsonParser.Feature.ALLOW_BACKSLASH_ESCAPING_ANY_CHARACTER, true);
            mapper.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
            mapper.configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
            ret = mapper.readValue(inp, ThemeInfo.class);
            inp.close();
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static String readFileFrom(String assets_dir, String fn) {
        InputStream in = null;
        Reader rd = null;
        ZipFile zip = null;
        try {
            // With assets_dir null, fn is either a disk path or "archive:entry", split at a colon
            // after the first character. For example, "/sdcard/t.zip:themes/a.json" reads the
            // entry "themes/a.json" from "/sdcard/t.zip". A colon at index 0, or none, means a
            // plain file.
            if (assets_dir == null) {
                int cpos = fn.indexOf(':');
                if (cpos > 0) {
                    zip = new ZipFile(fn.substring(0,cpos));
                    ZipEntry entry = zip.getEntry(fn.substring(cpos+1));
                    in = zip.getInputStream(entry);
                } else {
                    in = new FileInputStream(fn);
                }
            } else {
                // A missing separator is added, so "themes" with "a.json" opens "themes/a.json";
                // an empty assets_dir opens fn at the asset root.
                if (assets_dir.length() > 0 && !assets_dir.endsWith("/")) assets_dir += '/';
                in = GlobalUtils.getApplication().getAssets().open(assets_dir + fn, AssetManager.ACCESS_BUFFER);
            }
            // The text is decoded as UTF-8 and read whole into memory.
            rd = new InputStreamReader(in, "UTF-8");
            StringBuilder sb = new StringBuilder();
            char[] buff = new char[1024];
            for (int sz; (sz = rd.read(buff)) > 0; ) sb.append(buff, 0, sz);
            // rd is nulled after a clean close so finally skips it; in and the archive are still
            // closed there.
            rd.close(); rd = null;
            return sb.toString();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            // The stream, the reader and the archive are each closed in their own try, so one
            // failure doesn't skip the rest. Any earlier error has already led to the null return
            // below.
            if (in != null) try { in.close(); } catch (IOException e) { e.printStackTrace();}
            if (rd != null) try { rd.close(); } catch (IOException e) { e.printStackTrace();}
            if (zip != null) try { zip.close(); } catch (IOException e) { e.printStackTrace();}
        }
        return null;
    }

    /**
     * Any asset whose name ends in "gz" is gunzipped while copying. The copy first truncates the
     * target file. For the one split asset named below, a second gzipped asset is then appended to
     * the same file, so the two copies must run in this order. Errors are printed and false is
     * returned, which can leave a missing or partial file.
     */
    private static boolean copyResource(AssetManager mgr, String assetName, String fileName) {
        File file = new File(fileName);
        try {
            // Parent folders are created first and the mkdirs result is ignored; a missing parent
            // shows up as a FileOutputStream failure.
            file.getParentFile().mkdirs();
            boolean compressed = assetName.endsWith("gz");
            InputStream in = mgr.open(assetName);
            if (compressed)
                in = new GZIPInputStream(in);
            OutputStream out;
            try {
                out = new FileOutputStream(fileName);
            } catch (IOException e) {
                // The input is closed here because copyStream, which would otherwise close it, is
                // never reached.
                in.close();
                throw e;
            }
            GlobalUtils.copyStream(in, out, true);
            if (Log.I)
                Log.i(TAG, "Copied resource file '%s' of size %d", fileName, new File(fileName).length());
            if (assetName.equals("icudt50l.dgz")) {
                in = new GZIPInputStream(mgr.open("icudt50l.d01"));
                out = new FileOutputStream(fileName, true);
                GlobalUtils.copyStream(in, out, true);
                if (Log.I)
                    Log.i(TAG, "Append resource file '%s' to size %d", fileName, new File(fileName).length());
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static void checkResources() {
        // Copies the default settings, style sheets, hyphenation dictionaries, images and fonts
        // into the internal resources dir, then dictionary files to external storage, then the
        // pre-installed books. A failed copy is only logged and the remaining copies still run, so
        // a partial set of files is possible.
        Log.e(TAG, "Copying resources...");
        AssetManager mgr = getApplication().getAssets();
        String resDir = getResourcesDir();
        copyResource(mgr, "app-dflt.ini", resDir + "/settings-app-dflt.ini");
        copyResource(mgr, "prf-dflt.ini", resDir + "/settings-prf-dflt.ini");
        copyResource(mgr, "fb2-dflt.ini", resDir + "/settings-pbook-fb2-dflt.ini");
        copyResource(mgr, "fb2.css", resDir + "/fb2.css");
        copyResource(mgr, "html.css", resDir + "/html.css");
        copyResource(mgr, "rtf.css", resDir + "/rtf.css");
        copyResource(mgr, "notes.css", resDir + "/notes.css");
        // The .dgz name triggers both the gunzip and the second-part append in copyResource, so
        // this asset name and the one copyResource checks must stay identical.
        copyResource(mgr, "icudt50l.dgz", resDir + "/icudt50l.dat");
        copyResource(mgr, "hyph_de.dic", resDir + "/hyphenDicts/hyph_de.dic");
        copyResource(mgr, "hyph_en.dic", resDir + "/hyphenDicts/hyph_en.dic");
        copyResource(mgr, "hyph_es.dic", resDir + "/hyphenDicts/hyph_es.dic");
        copyResource(mgr, "hyph_fr.dic", resDir + "/hyphenDicts/hyph_fr.dic");
        copyResource(mgr, "hyph_it.dic", resDir + "/hyphenDicts/hyph_it.dic");
        copyResource(mgr, "hyph_pt.dic", resDir + "/hyphenDicts/hyph_pt.dic");
        copyResource(mgr, "hyph_ru.dic", resDir + "/hyphenDicts/hyph_ru.dic");
        copyResource(mgr, "hyph_tr.dic", resDir + "/hyphenDicts/hyph_tr.dic");
        copyResource(mgr, "paper1.jpg", resDir + "/paper1.jpg");
        copyResource(mgr, "paper2.jpg", resDir + "/paper2.jpg");
        // The asset and target names differ here: the English preview is saved as preview.png.
        copyResource(mgr, "preview-en.png", resDir + "/preview.png");
        copyResource(mgr, "preview-pt.png", resDir + "/preview-pt.png");
        copyResource(mgr, "preview-sp.png", resDir + "/preview-sp.png");

        copyResource(mgr, "DejaVuSans.ttf",          resDir + "/fonts/DejaVuSans.ttf");
        copyResource(mgr, "fonts.json",              resDir + "/fonts/fonts.json");
        copyResource(mgr, "adobe_fonts.xml",         resDir + "/fonts/adobe_fonts.xml");
        copyResource(mgr, "MyriadPro-Regular.otf",   resDir + "/fonts/MyriadPro-Regular.otf");
        copyResource(mgr, "MyriadPro-Bold.otf",      resDir + "/fonts/MyriadPro-Bold.otf");
        copyResource(mgr, "MyriadPro-It.otf",        resDir + "/fonts/MyriadPro-It.otf");
        copyResource(mgr, "MyriadPro-BoldIt.otf",    resDir + "/fonts/MyriadPro-BoldIt.otf");
        copyResource(mgr, "MinionPro-Regular.otf",   resDir + "/fonts/MinionPro-Regular.otf");
        copyResource(mgr, "MinionPro-Bold.otf",      resDir + "/fonts/MinionPro-Bold.otf");
        copyResource(mgr, "MinionPro-It.otf",        resDir + "/fonts/MinionPro-It.otf");
        copyResource(mgr, "MinionPro-BoldIt.otf",    resDir + "/fonts/MinionPro-BoldIt.otf");
        copyResource(mgr, "CourierStd.otf",          resDir + "/fonts/CourierStd.otf");
        copyResource(mgr, "CourierStd-Bold.otf",     resDir + "/fonts/CourierStd-Bold.otf");
        copyResource(mgr, "CourierStd-Oblique.otf",  resDir + "/fonts/CourierStd-Oblique.otf");
        copyResource(mgr, "CourierStd-BoldOblique.otf", resDir + "/fonts/CourierStd-BoldOblique.otf");
        copyResource(mgr, "SymbolStd.otf",           resDir + "/fonts/SymbolStd.otf");


        // These files go to a folder at the external storage root, outside both resource dirs.
        String gdictDir = new File(Environment.getExternalStorageDirectory(), "GoldenDict").getAbsolutePath();
        copyResource(mgr, "golden_dict/FR_fr.dict", gdictDir + "/FR_fr.dict");
        copyResource(mgr, "golden_dict/FR_fr.idx",  gdictDir + "/FR_fr.idx");
        copyResource(mgr, "golden_dict/FR_fr.ifo",  gdictDir + "/FR_fr.ifo");

        try {
            String[] files = mgr.list(PREINSTALL_BOOKS_ASSETS_DIR);
            if(files != null && files.length > 0) {
                // total counts every listed asset; reported counts only those copied in this run.
                // Both are stored after the loop and replace the earlier values.
                int total_files_preinstalled = files.length;
                int reported_files_preinstalled = 0;

                String bookDir = getExternalBooksDir();
                SharedPreferences prefs = getPreInstalledBooksPrefs();
                SharedPreferences.Editor edit = prefs.edit();

                for(String name : files) {
                    try {
                        int was_installed = prefs.getInt(name, 0);
                        // Books already flagged as installed are skipped, so a book deleted from
                        // disk is not copied back by a later migration.
                        if((was_installed & PIB_BOOK_IS_PREINSTALLED) == 0) {
                            // A failed copy throws to the inner catch, so its flag is not set and
                            // the next migration tries that book again.
                            if (!copyResource(mgr, PREINSTALL_BOOKS_ASSETS_DIR + "/" + name, bookDir + "/" + name))
                                throw new IOException("copy failed");
                            edit.putInt(name, PIB_BOOK_IS_PREINSTALLED);
                            if (Log.I)
                                Log.i(TAG, "File '%s' installed to '%s'", name, bookDir);
                            reported_files_preinstalled++;
                        } else {
                            if (Log.I)
                                Log.i(TAG, "File '%s' was already installed", name);
                        }
                    } catch (Exception e) {
                        Log.e(TAG, e, "Failed to copy file '%s' to '%s'", name, bookDir);
                    }
                }
                edit.putInt("total_files_preinstalled", total_files_preinstalled);
                edit.putInt("reported_files_preinstalled", reported_files_preinstalled);
                // A single commit runs after the loop, so if the process dies mid-loop, no flags
                // from this run are saved.
                edit.commit();
            }
        } catch(Exception e) {
            Log.e(TAG, e, "Failed to copy preinstalleb books");
        }
    }

    /**
     * Set preinstall library as all installed.
     */
    public static void preparePreinstalledBooksToRestore() {
        AssetManager mgr = getApplication().getAssets();

        try {
            String[] files = mgr.list(PREINSTALL_BOOKS_ASSETS_DIR);
            if(files != null && files.length > 0) {
                SharedPreferences prefs = getPreInstalledBooksPrefs();
                SharedPreferences.Editor edit = prefs.edit();

                for(String name : files) {
                    // Each flag is set to exactly PIB_BOOK_IS_PREINSTALLED. That drops any other
                    // bit, such as the favourite flag, and makes checkResources skip every listed
                    // book.
                    edit.putInt(name, PIB_BOOK_IS_PREINSTALLED);
                }
                edit.commit();
            }
        } catch(Exception e) {
            Log.e(TAG, e, "Failed to copy preinstalleb books");
        }

    }

    public static SharedPreferences getPreInstalledBooksPrefs() {
        return GlobalUtils.getSharedPreference(PREINSTALL_BOOKS_PREFS);
    }

    public static String getDbSocketFilePath() {
        // The private "sockets" dir is created on demand; the db_socket file inside it is only
        // named here, not created.
        File dir = sApplication.getDir("sockets", 0);
        dir.mkdirs();
        return (new File(dir, "db_socket")).getAbsolutePath();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static String getDbCachePath() {
        // From API 8 on, the file sits in the app's external cache dir; earlier systems put it at
        // the external storage root.
        return ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                ? new File(sApplication.getExternalCacheDir(), "thumbs.db")
                : new File(Environment.getExternalStorageDirectory(), "thumbs.db")).getAbsolutePath();
    }


    public static String getDatabaseFile() {
        // The database lives in the same external folder that isDbStorageMounted checks and
        // creates, so it is reachable only on mounted storage.
        File dir = new File(Environment.getExternalStorageDirectory(), ".decitre");
        File file = new File(dir, "allbooks.db");
        String fname = file.getAbsolutePath();
        if (Log.D)
            Log.d(TAG, "getDatabaseFile - name='%s'", fname);
        return fname;
    }

    /** The path to library resources - other reader .ini, .css files */
    public static String getResourcesDir() {
        // getDir creates the private "resources" dir when it is missing; checkResources fills it
        // and the native core reads from it.
        String resDir = getApplication().getDir("resources", 0).getAbsolutePath();
        if (Log.D)
            Log.d(TAG, "getResourcesDir - resDir='%s'", resDir);
        return resDir;
    }

    public static String getExternalResourcesDir() {
        // This is the same external folder as the database; doMigration looks for fonts.json here.
        String resDir = new File(Environment.getExternalStorageDirectory(), ".decitre").getAbsolutePath();
        if (Log.D)
            Log.d(TAG, "getExternalResourcesDir - resDir='%s'", resDir);
        return resDir;
    }

    public static String getUserResourcesDir() {
        String resDir = getAppPropertyValue("app.user-resourse-dir");
        // An empty or missing property gives null, so callers get either a real path or null.
        if (resDir == null || resDir.length() == 0) {
            resDir = null;
        } else {
            if (Log.D)
                Log.d(TAG, "getUserResourcesDir - resDir='%s'", resDir);
        }

        return resDir;
    }

    public static String getExternalBooksDir() {
        File preinstallBooksFolder = new File(Environment.getExternalStorageDirectory(), "Decitre");
        // A plain file with the folder's name is deleted so a folder can take its place. The
        // folder itself is not created here; copyResource creates it through mkdirs.
        if(preinstallBooksFolder.exists() && !preinstallBooksFolder.isDirectory()) {
            preinstallBooksFolder.delete();
        }
        return preinstallBooksFolder.getAbsolutePath();
    }

    public static String getProfileDir() {
        // For example, the profile "default" gives the private dir named "prf_default", which
        // getDir creates if it is missing.
        String dir = "prf_" + getProfileName();
        return sApplication.getDir(dir, Context.MODE_PRIVATE).getAbsolutePath();
    }


    public static String getMyProcessName() {
        // Looks up this process id in the running processes once and caches the interned name.
        // When the lookup fails or finds nothing, the main package name is returned and cached
        // too, so later calls never retry.
        if (sMyProcessName != null) return sMyProcessName;
        try {
            int myPid = android.os.Process.myPid();
            ActivityManager am = (ActivityManager)sApplication.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
                if (runningAppProcesses != null) {
                    for (ActivityManager.RunningAppProcessInfo rapi : runningAppProcesses) {
                        if (rapi.pid == myPid) {
                            sMyProcessName = rapi.processName.intern();
                            return rapi.processName;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sMyProcessName = "fr.tea.ebookreader.decitre";
        return sMyProcessName;
    }

    public static void launchReadRateBook(Context context, RRBookIdRequest req) {
        // A null request does nothing. The request is passed as a bundle under "rr.extra.bundle1",
        // and any failure to start the activity is ignored. CLEAR_TOP and SINGLE_TOP are separate
        // bits, so adding them equals or-ing them.
        if (req != null) {
            Intent i = new Intent();
            i.setClassName(context, "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity");
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP + Intent.FLAG_ACTIVITY_SINGLE_TOP);
            i.putExtra("rr.extra.bundle1", req.createBundle());
            try {
                context.startActivity(i);
            } catch (Exception e) { }
        }
    }

    public static String getActivityProcessName(Class<?> viewerClass) {
        String viewerProcessName;
        try {
            // An activity that is not declared falls back to the main package name;
            // getServiceProcessName below does the same for services.
            ComponentInfo componentInfo = sApplication.getPackageManager()
                    .getActivityInfo(new ComponentName(sApplication, viewerClass), PackageManager.GET_META_DATA);
            viewerProcessName = getProcessName(componentInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            viewerProcessName = "fr.tea.ebookreader.decitre";
        }
        return viewerProcessName;
    }

    public static String getServiceProcessName(Class<?> viewerClass) {
        String viewerProcessName;
        try {
            ComponentInfo componentInfo = sApplication.getPackageManager()
                    .getServiceInfo(new ComponentName(sApplication, viewerClass), PackageManager.GET_META_DATA);
            viewerProcessName = getProcessName(componentInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            viewerProcessName = "fr.tea.ebookreader.decitre";
        }
        return viewerProcessName;
    }

    /**
     * Resolves a component's process the way the manifest defines it. An empty name means the
     * app's process, or the package name when that is empty too. A leading colon is a private
     * suffix: ":viewer" in package "my.app" gives "my.app:viewer". A full name is returned
     * unchanged.
     */
    private static String getProcessName(ComponentInfo componentInfo) {
        String viewerProcessName = componentInfo.processName;
        if (viewerProcessName == null || viewerProcessName.length() == 0) {
            viewerProcessName = componentInfo.applicationInfo.processName;
            if (viewerProcessName == null || viewerProcessName.length() == 0) {
                viewerProcessName = componentInfo.applicationInfo.packageName;
            }
        } else if (viewerProcessName.charAt(0) == ':') {
            String processName = componentInfo.applicationInfo.processName;
            if (processName == null || processName.length() == 0) {
                processName = componentInfo.applicationInfo.packageName;
            }
            viewerProcessName = processName + viewerProcessName;
        }
        return viewerProcessName;
    }


    public static String getProcessNameByPID(int pID) {
        ActivityManager manager = (ActivityManager)sApplication.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns "" when no running process has the given pid.
        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
            if( process.pid == pID ) {
                return process.processName;
            }
        }
        return "";
    }

    public static boolean isAppAvailable(String flat, String action) {
        // An empty flat string gives false. A null flat matches by action alone; otherwise flat is
        // parsed as "package/class" and the query is limited to that component.
        if (flat != null && flat.length() == 0) return false;
        Intent intent = new Intent();
        intent.setAction(action);
        if (flat != null) intent.setComponent(ComponentName.unflattenFromString(flat));
        final PackageManager packageManager = GlobalUtils.getApplication().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        // The result is true when at least one activity resolves.
        return list.size() > 0;
    }

    public static boolean isAppAvailable(Intent intent) {
        final PackageManager packageManager = GlobalUtils.getApplication().getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
        return list.size() > 0;
    }

    public static String[] getISOLanguages() {
        return getISOLanguages0();
    }

    public static String getLanguageName(String displayLang, String lang_code) {
        return getLanguageName0(displayLang, lang_code);
    }

    public static FontFileInfo getFontFileInfo(String file_name){
        return getFontFileInfo0(file_name);
    }


    /**
     * reason holds one of the INIT_MSG_* codes. Being an unchecked IllegalStateException, it is
     * caught by the Throwable handlers in the init methods and stored in initializationError.
     */
    public static class InitializationError extends IllegalStateException {
        public final int reason;

        public InitializationError(int reason) {
            this.reason = reason;
        }
    }

    /////////////////  IMAGE FUNCTIONS
    private static byte[] recompress(int scale, byte[] data, Bitmap.CompressFormat fmt, int quality) {
        // Decodes with inSampleSize equal to scale, which keeps one pixel in scale on each axis,
        // into RGB_565, which has no alpha. It then re-encodes in fmt at the given quality. An
        // undecodable input yields a null bitmap, and the resulting exception is caught by
        // takeImage or takeJPEG.
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        bitmap.compress(fmt, quality, bout);
        bitmap.recycle();
        return bout.toByteArray();
    }

    public static byte[] takeImage(Activity act, Uri uri, int max_pixels, Bitmap.CompressFormat fmt) {
        if (uri == null) return null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // The whole image is read into memory before decoding.
            GlobalUtils.copyStream(act.getContentResolver().openInputStream(uri), bout, true);

            byte[] bs = bout.toByteArray();

            // Figure out how to resize if necessary
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only pass: it fills in width, height and MIME type without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bs, 0, bs.length, opts);
            int scale = 1;
            // Doubles scale until the scaled area fits. For a 4000x3000 image with max_pixels
            // 2,000,000, the area goes 12,000,000 > 2M, 3,000,000 > 2M, then 750,000 <= 2M, so
            // scale ends at 4.
            while (opts.outHeight * opts.outWidth / (scale * scale) > max_pixels) {
                scale *= 2;
            }
            // Both the decoder's MIME type and the file signature must agree: a PNG starts with
            // 0x89 'P' 'N' 'G', and a JPEG starts with FF D8 and ends with FF D9.
            boolean isPNG = "image/png".equals(opts.outMimeType) && (bs[0]&0xff) == 0x89 && (bs[1]&0xff) == 'P'
                    && (bs[2]&0xff) == 'N' && (bs[3]&0xff) == 'G';
            boolean isJPEG = "image/jpeg".equals(opts.outMimeType) && (bs[0]&0xff) == 0xff && (bs[1]&0xff) == 0xd8
                    && (bs[bs.length-1]&0xff) == 0xd9 && (bs[bs.length-2]&0xff) == 0xff;
            // The bytes come back untouched only when no scaling is needed, there are at least 8
            // of them, and they form an intact PNG or JPEG. So an untouched PNG is returned even
            // when fmt asks for JPEG; anything else is re-encoded in fmt at quality 100.
            if (scale > 1 || bs.length < 8 || (!isPNG && !isJPEG)) {
                bs = recompress(scale, bs, fmt, 100);
            }
            return bs;

        } catch (Exception e) {
            Log.e(TAG, e, "Error taking png from " + uri);
            return null;
        }
    }

    public static byte[] takeJPEG(Activity act, Uri uri, int max_pixels) {
        if (uri == null) return null;
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            GlobalUtils.copyStream(act.getContentResolver().openInputStream(uri), bout, true);

            byte[] bs = bout.toByteArray();

            // Figure out how to resize if necessary
            final BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bs, 0, bs.length, opts);
            int scale = 1;
            while (opts.outHeight * opts.outWidth / (scale * scale) > max_pixels) {
                scale *= 2;
            }
            boolean isJPEG = "image/jpeg".equals(opts.outMimeType) && (bs[0]&0xff) == 0xff && (bs[1]&0xff) == 0xd8
                    && (bs[bs.length-1]&0xff) == 0xd9 && (bs[bs.length-2]&0xff) == 0xff;
            // Works like takeImage, but only an intact JPEG passes through; everything else, PNG
            // included, is re-encoded as JPEG at quality 90.
            if (scale > 1 || bs.length < 8 || !isJPEG) {
                bs = recompress(scale, bs, Bitmap.CompressFormat.JPEG, 90);
            }
            return bs;

        } catch (Exception e) {
            Log.e(TAG, e, "Error taking jpeg from " + uri);
            return null;
        }
    }

    @SuppressLint("InlinedApi")
    public static SharedPreferences getSharedPreference() {
        final Application context = GlobalUtils.getApplication();
        // The "settings" file, opened in multi-process mode like the other named preference files
        // here; it is separate from the default preferences that hold the migration version.
        SharedPreferences start_prefs = context.getSharedPreferences("settings", Context.MODE_MULTI_PROCESS);
        return start_prefs;
    }

    @SuppressLint("InlinedApi")
    public static SharedPreferences getSharedPreference(String dbName){
        final Application context = GlobalUtils.getApplication();
        return context.getSharedPreferences(dbName, Context.MODE_MULTI_PROCESS);
    }



    //////////////
    public static boolean isInternetAvailable() {        return isWiFiAvailable() || isMobileInternetAvailable();    }


    /**
     * Scans every network from getAllNetworkInfo for a connected one whose type name is "WIFI",
     * ignoring case; isMobileInternetAvailable does the same for "MOBILE".
     */
    public static boolean isWiFiAvailable() {
        ConnectivityManager connectionManager =
                (ConnectivityManager)sApplication.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo []netInfo = connectionManager.getAllNetworkInfo();

        for (NetworkInfo networkInfo : netInfo) {
            if (networkInfo.getTypeName().equalsIgnoreCase("WIFI"))
                if (networkInfo.isConnected())
                    return true;
        }
        return false;
    }

    public static boolean isMobileInternetAvailable() {
        ConnectivityManager connectionManager =
                (ConnectivityManager)sApplication.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo []netInfo = connectionManager.getAllNetworkInfo();

        for (NetworkInfo networkInfo : netInfo) {
            if (networkInfo.getTypeName().equalsIgnoreCase("MOBILE"))
                if (networkInfo.isConnected())
                    return true;
        }
        return false;
    }

    /**
     * Folder for Adobe DRM
     */
    private static final String DRM_DOWNLOAD_FOLDER_NAME = "download_drm";

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getBaseDrmDownloadFolder(){
        // Below API 8, null is returned; otherwise the result is the download_drm folder in the
        // app's external files dir.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                ? sApplication.getExternalFilesDir(DRM_DOWNLOAD_FOLDER_NAME)
                : null;
    }

    /**
     * Kills the first running process named "<package>:viewer" and does nothing when none is
     * running.
     */
    public static void killViewer() {
        Context context = GlobalUtils.getApplication();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo processInfo : activityManager.getRunningAppProcesses()) {
            if (processInfo.processName.equals(context.getPackageName() + ":viewer")) {
                android.os.Process.killProcess(processInfo.pid);
                break;
            }
        }
    }

    /**
     * These are bound from the libraries loaded in initGlobals or doMigration; calling any of them
     * before those loads throws UnsatisfiedLinkError.
     */
    private static native String[] getISOLanguages0();
    private static native String getLanguageName0(String displayLang, String lang_code);
    private static native void loadAppSettings0();
    private static native boolean migrateDB0(String dbfile);
    private static native void saveAppSettings0();
    private static native String getMimeTypeFromHumanFrendly0(String human_mime);
    private static native String getHumanFrendlyMimeType0(String mime);
    private static native String[] getSupportedExtentions0();
    private static native String getAppPropertyValue0(String qname);
    private static native void setAppPropertyValue0(String qname, String value);
    private static native FontFileInfo getFontFileInfo0(String file_name);

    private static native boolean initBasePlugins0(String resDir, String externalResDir,
            String nativeLibDir,
            String os_version,
            String model,
            String deviceId);
    private static native Integer getNetTimeDelta0();

}
