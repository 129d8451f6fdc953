/*
 * Application class for each process of the app, with crash reports set up through the annotation.
 * The base context installs MultiDex, then onCreate finds the current process name by pid and
 * initialises only what that process needs. The light process gets light globals and nothing else.
 * Other processes run full global init, language setup and a locale-change receiver, then
 * process-specific setup: an image loader for the library process, the bookstore initializer for
 * the store process, a ReaderContext for the viewer process. processName is kept for
 * onConfigurationChanged.
 */
package com.cyvevo.reader;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.multidex.MultiDex;
import android.util.Base64;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.cyvevo.bookland.mvc.controller.activity.StartPageActivity;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.ApplicationInitializer;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.BookScannerService;
import com.cyvevo.bookstall.LibraryActivity;
import com.cyvevo.bookviewer.ReaderActivity;
import com.cyvevo.bookviewer.ReaderContext;
import com.cyvevo.opds.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent as JSON by HTTP PUT with basic auth, announced by a notification, and
 * shown in CrashReportActivity. The reporter reads the multi-process "settings" preferences, and
 * logcat is captured as the last 1000 lines with timestamps.
 */
@ReportsCrashes(formUri = "https://log-a.example/acra-pbreader/_design/acra-storage/_update/report",
		formUriBasicAuthLogin="REPORT_LOGIN_PLACEHOLDER",
		formUriBasicAuthPassword="REPORT_PASSWORD_PLACEHOLDER",
		mode = ReportingInteractionMode.NOTIFICATION,
		disableSSLCertValidation = false,
		resNotifTickerText = R.string.acra_send_report_notifier_ticker_text,
		resNotifTitle = R.string.acra_send_report_notifier_title,
		resNotifText = R.string.acra_send_report_notifier_text,
	    resDialogText = R.string.acra_send_report_dialog_text,
	    resDialogCommentPrompt = R.string.acra_send_report_dialog_comment_prompt,
	    resDialogEmailPrompt = R.string.acra_send_report_dialog_user_email_label,
		resDialogTitle = R.string.acra_send_report_dialog_title,
		resDialogOkToast = R.string.acra_send_report_dialog_ok_toast,
				httpMethod = HttpSender.Method.PUT,
				reportType = HttpSender.Type.JSON,
				sharedPreferencesMode = Context.MODE_MULTI_PROCESS,
				sharedPreferencesName = "settings",
				reportDialogClass = CrashReportActivity.class,
				customReportContent = {
						ReportField.REPORT_ID,
						ReportField.APP_VERSION_CODE,
						ReportField.APP_VERSION_NAME,
						ReportField.PACKAGE_NAME,
						ReportField.FILE_PATH,
						ReportField.PHONE_MODEL,
						ReportField.ANDROID_VERSION,
						ReportField.BUILD,
						ReportField.BRAND,
						ReportField.PRODUCT,
						ReportField.TOTAL_MEM_SIZE,
						ReportField.AVAILABLE_MEM_SIZE,
						ReportField.BUILD_CONFIG,
						ReportField.CUSTOM_DATA,
						ReportField.STACK_TRACE,
						ReportField.STACK_TRACE_HASH,
						ReportField.CRASH_CONFIGURATION,
						ReportField.DISPLAY,
						ReportField.USER_COMMENT,
						ReportField.USER_APP_START_DATE,
						ReportField.USER_CRASH_DATE,
						ReportField.LOGCAT,
						ReportField.USER_EMAIL,
						ReportField.DEVICE_FEATURES,
						ReportField.ENVIRONMENT,
						ReportField.SETTINGS_SYSTEM,
						ReportField.SETTINGS_SECURE,
						ReportField.SETTINGS_GLOBAL,
						ReportField.SHARED_PREFERENCES,
						ReportField.THREAD_DETAILS,
						ReportField.USER_IP
				},
				logcatArguments = { "-t", "1000", "-v", "time" }
		)
public class ReaderApp extends Application {

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// Must run here, before onCreate, so classes held in secondary dex files can be loaded
		// later.
		MultiDex.install(this);
	}

	// Stays null if the pid lookup fails; onCreate then stops after the language and receiver
	// setup.
	private String processName;

	@Override
	public void onCreate() {
		super.onCreate();

		int pid = android.os.Process.myPid();
		try {
			ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			if (manager != null){
				List<ActivityManager.RunningAppProcessInfo> l = manager.getRunningAppProcesses();
				if (l != null) {
					for (ActivityManager.RunningAppProcessInfo rapi : l) {
						if (rapi.pid == pid) {
							processName = rapi.processName;
							break;
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The ":light" process returns right after its light globals, so none of the setup below
		// runs there.
		if (processName != null && processName.endsWith(":light")) {
			GlobalUtils.initLightGlobals(this);
			return;
		}

		try {
			// Loads AsyncTask's class on this thread, so its static state is set up here rather
			// than on whichever thread first uses it; failure is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException ex) {
		}

		GlobalUtils.initGlobals(this);
		
		// Reasons 1 and 2 log that migration or initialization is needed, and reason 3 that an SD
		// card is needed. Any other error is logged in full. Every branch returns, so language,
		// receiver and per-process setup are skipped.
		if (GlobalUtils.getInitializationError() != null) {
			Throwable thr = GlobalUtils.getInitializationError(); 
			if (thr instanceof GlobalUtils.InitializationError) {
				switch (((GlobalUtils.InitializationError) thr).reason) {
				case 1:
				case 2:
					Log.w("PB READER APP", "Need migration/initialization");
					return;
				case 3:
					Log.w("PB READER APP", "Need sdcard");
					return;
				}
			}
			Log.e("PB READER APP", GlobalUtils.getInitializationError(), "Error during initialization");
			return;
		}
		
		setupLanguage();
		
		// Registered only after successful initialization; onTerminate unregisters it only if it
		// exists.
		localeChangeReceiver = new LocaleChangeReceiver();
		registerReceiver(localeChangeReceiver, new IntentFilter("fr.tea.ebookreader.decitre.intent.action.LOCALE_CHANGED"));

		if (processName == null)
			return;
		// In the process with this name, an enabled InstallApplicationReceiver is disabled once
		// the stored click time is more than two hours (7,200,000 ms) from now, in either
		// direction. Long.MAX_VALUE is then saved as the click time. DONT_KILL_APP keeps the
		// running app alive during the change.
		if ("fr.tea.ebookreader.decitre".equals(processName)) {
			ComponentName receiver = new ComponentName(this, InstallApplicationReceiver.class);
			int state = getPackageManager().getComponentEnabledSetting(receiver);
			if (state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				long curTime = System.currentTimeMillis();
				long time = GlobalUtils.loadTimeAbbyyLingvoClick();
				
				if (Math.abs(curTime - time) > 2 * 60 * 60 * 1000L)
				{
					getPackageManager().setComponentEnabledSetting(receiver,
							PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
							PackageManager.DONT_KILL_APP);
					GlobalUtils.saveTimeAbbyyLingvoClick(Long.MAX_VALUE);
				}
			}
		}

		String APP_TAG = "reader_app";
		String viewerProcessName = GlobalUtils.getActivityProcessName(ReaderActivity.class);
		String libraryProcessName = GlobalUtils.getActivityProcessName(LibraryActivity.class);
		String storeProcessName = GlobalUtils.getActivityProcessName(StartPageActivity.class);
		String scannerProcessName = GlobalUtils.getServiceProcessName(BookScannerService.class);

		Log.i(APP_TAG, "My process name: %s", processName);
		Log.i(APP_TAG, "Viewer process name: %s", viewerProcessName);
		Log.i(APP_TAG, "Library process name: %s", libraryProcessName);
		Log.i(APP_TAG, "Store process name: %s", storeProcessName);

		
		// The first match wins, so if the library and store share a process, only the image loader
		// is set up there.
		if (processName.equals(libraryProcessName)) {
			initOpds(getApplicationContext());
		} else if(processName.equals(storeProcessName)) { 
			if (getResources().getBoolean(fr.tea.ebookreader.decitre.R.bool.support_bookstore)) {
				ApplicationInitializer.initApplication(getApplicationContext());
			}
		} else if (processName.equals(viewerProcessName)) {
			viewerContext = new ReaderContext();
		}
			// Every process except the scanner's launches the book scanner service until the
			// "pref.scanner.launch.first" flag is true. The synchronous commit sets that flag
			// straight after the first launch.
			if (!processName.equals(scannerProcessName)) {
				SharedPreferences prefs = GlobalUtils.getSharedPreference();
				if (!prefs.getBoolean("pref.scanner.launch.first", false)) {
					GlobalUtils.launchBookscannerServiceForce(this);
					prefs.edit().putBoolean("pref.scanner.launch.first", true).commit();
				}
			}
	}

	@Override
	public void onTerminate() {
		// The null checks cover processes where onCreate returned before creating the receiver or
		// the viewer context.
		if (localeChangeReceiver != null)
		unregisterReceiver(localeChangeReceiver);
		if (viewerContext != null)
		viewerContext.shutdown();
		super.onTerminate();
	}

	// Reloads app settings, records the system language, and applies the chosen language when it
	// is non-empty and differs. Translations are then reloaded. Unlike setupLanguage, there is no
	// "be" fallback and no exception handling.
	class LocaleChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			GlobalUtils.loadAppSettings();
			
			Configuration config = getBaseContext().getResources().getConfiguration();
			String curr_lang = config.locale.getLanguage();
			GlobalUtils.setAppPropertyValue("app.gui.sys_lang", curr_lang);
			String lang = GlobalUtils.getAppPropertyValue("app.gui.language");
			// An empty app.gui.language means "follow the system language", so nothing is changed.
			if (lang.length() != 0 && !curr_lang.equals(lang)) {
				Locale locale = new Locale(lang);
				Locale.setDefault(locale);
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, null);
			}
			// the theme's words in the new language
			GlobalUtils.loadTranslations();
		}
		
	}
	private LocaleChangeReceiver localeChangeReceiver;
	// Records the system language, then forces the chosen one onto the default Locale and the
	// resources. If the user chose nothing and the system language is "be", "ru" is applied; with
	// "fr" chosen on an "en" system, French is set. Any Throwable is logged rather than thrown.
	private void setupLanguage() {
		try {
			Configuration config = getBaseContext().getResources().getConfiguration();
			String curr_lang = config.locale.getLanguage();
			GlobalUtils.setAppPropertyValue("app.gui.sys_lang", curr_lang);

			String lang = GlobalUtils.getAppPropertyValue("app.gui.language");
			if (lang.length() == 0 && "be".equals(curr_lang))
				lang = "ru";
			if (lang.length() != 0 && !curr_lang.equals(lang)) {
				Locale locale = new Locale(lang);
				Locale.setDefault(locale);
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, null);
			}
		} catch (Throwable e) {
			Log.e("reader_app", e, "Error setting language");
		}
	}
	
	// Created only in the viewer process; shut down in onTerminate.
	private ReaderContext viewerContext;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Skipped in the light process. Everywhere else the chosen language is re-applied, since
		// the new configuration may carry the system locale again.
		if (processName == null || !processName.endsWith(":light")) {
			setupLanguage();

			final String VIEWER_PROCESS = GlobalUtils.getMyProcessName();
			final String LIBRARY_PROCESS = GlobalUtils.getActivityProcessName(LibraryActivity.class);

			if (VIEWER_PROCESS != null) {
				// VIEWER_PROCESS holds the current process name, so the category tree is notified
				// only in the library process, and only when the bookstore is supported.
				if (VIEWER_PROCESS.equals(LIBRARY_PROCESS) && getResources().getBoolean(fr.tea.ebookreader.decitre.R.bool.support_bookstore)) {
					ModelsFactory.getCategoryTreeModel().onConfigurationChanged(newConfig);
				}
			}
		}
	}
	
	// Sets up the global image loader for OPDS covers. Images are cached on disk without limit in
	// the app cache directory, and in memory up to one eighth of the max heap (64 MB heap gives 8
	// MB). Five loader threads run slightly below normal priority, with 5 s connect and 30 s read
	// timeouts. The default display options cache in memory only and show the book icon as stub.
	private void initOpds(Context context) {
		// init cache
		File cacheDir = StorageUtils.getCacheDirectory(context);

		// init display options
		com.nostra13.universalimageloader.core.DisplayImageOptions displayImageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
				.showStubImage(fr.tea.ebookreader.decitre.R.drawable.opds_ic_book).showImageForEmptyUri(fr.tea.ebookreader.decitre.R.drawable.opds_ic_book).resetViewBeforeLoading(true)
				.cacheInMemory(true).cacheOnDisc(false).decodingOptions(new BitmapFactory.Options()).build();
		// Length of the prefix "data:image", which is 10 characters.
		final int DATA_IMAGE_LENGTH = "data:image".length();
		// init image loader
		com.nostra13.universalimageloader.core.ImageLoaderConfiguration config = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(
				context).memoryCacheExtraOptions(480, 800).discCacheExtraOptions(480, 800, Bitmap.CompressFormat.JPEG, 75, null)
				.threadPoolSize(5).threadPriority(Thread.NORM_PRIORITY - 2).denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache((int) Runtime.getRuntime().maxMemory() / 8)).discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.imageDownloader(new BaseImageDownloader(context, 5000, 30000) {
					// Decodes inline "data:image...;base64," URIs
					@Override
					protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
						// A URI is treated as inline data only if it is longer than the prefix and
						// starts with it, ignoring case. Everything after the first comma is
						// Base64-decoded with default flags, so malformed input makes
						// Base64.decode throw. The ";base64" marker is not checked.
						if (imageUri != null && imageUri.length() > DATA_IMAGE_LENGTH && imageUri.substring(0, DATA_IMAGE_LENGTH).equalsIgnoreCase("data:image")) {
							int i = imageUri.indexOf(',');
							if (i > 0) {
								String base64string = imageUri.substring(i + 1);
								return new ByteArrayInputStream(Base64.decode(base64string, 0));
							}
						}
						// URIs that are not inline data, or have no comma after position 0, are
						// handled by the base downloader.
						return super.getStreamFromOtherSource(imageUri, extra);
					}
				}).defaultDisplayImageOptions(displayImageOptions).build();
		// Initialize ImageLoader with configuration.
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(config);
	}
}
