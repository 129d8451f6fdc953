/*
 * Central constants for the app: identifiers built from the base package string, activity class
 * names used to start components by name, folder and database file names, crash-report settings,
 * web links, and external-storage directories. Most identifiers are derived from PACK by
 * concatenation, so changing PACK renames the file-provider authority, the process names, the
 * intent prefixes and the auth token type together. The class has only static members and cannot
 * be instantiated.
 */
package com.cyvevo.books;

import android.os.Environment;

import java.io.File;

@SuppressWarnings({"javadoc", "unused"})
public class AppConst
{
	public static final String PACK = "fr.tea.ebookreader.decitre";
	public static final String PACK_AS_HOST = "decitre.ebookreader.tea.fr";
	// The authority string derives from PACK, so any place that compares against it follows PACK.
	public static final String FILEPROVIDER_AUTHORITY = PACK + ".file";
	public static final String PROCNAME_DEFAULT = PACK;
	// These use Android's package:suffix form for naming a separate process of the app; code that
	// checks the current process name compares against these exact strings.
	public static final String PROCNAME_GENERATOR_THUMBS = PACK + ":generator_thumbs";
	public static final String PROCNAME_APPWIDGETS = PACK + ":appwidgets";
	public static final String PROCNAME_SCANNER = PACK + ":scanner";

	public static final String SCHEMA_AUTH = PACK + ".auth";

	// Prefixes built on PACK; strings that start with one of these can be matched back to their
	// feature.
	public static final String BEGIN_STRING_STORE = PACK + ".bookland";
	public static final String BEGIN_STRING_OPDS = PACK + ".opds";
	public static final String BEGIN_INTENT_DATAHOLDER = PACK + ".books.dataholder";
	public static final String BEGIN_INTENT_SCANNER = PACK + ".bookscanner";

	

	public static final String EXTERNAL_BOOKS_DIR_NAME = "Decitre";
	public static final String EXTERNAL_RESOURCE_DIR_NAME = ".decitre";

	// Class names are kept as plain strings, so the compiler does not check them; renaming or
	// moving a listed class breaks any lookup by these names without a build error.
	public static final String CLASSNAME_ADOBE_ACSM_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmAcsmActivity";
	public static final String CLASSNAME_ADOBE_SETTINGS_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.adrm.AdobeDrmSettingsActivity";
	public static final String CLASSNAME_BOOKSTALL_LIBRARY_ACTIVITY = "com.cyvevo.bookstall.LibraryActivity";
	public static final String CLASSNAME_BOOKSTALL_FOLDER_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.FoldersActivity";
	public static final String CLASSNAME_VIEWER_READER_ACTIVITY = "com.cyvevo.bookviewer.ReaderActivity";
	public static final String CLASSNAME_VIEWER_WEB_VIEW_ACTIVITY = "com.cyvevo.bookviewer.WebViewActivity";
	public static final String CLASSNAME_STORE_START_PAGE_ACTIVITY = "com.cyvevo.bookland.mvc.controller.activity.StartPageActivity";
	public static final String CLASSNAME_OPDS_ACTIVITY = "com.cyvevo.opds.OpdsActivity";
	public static final String CLASSNAME_OPDS_SETTINGS_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.settings.OpdsSettingsActivity";
	public static final String CLASSNAME_LIBRARY_SETTINGS_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.settings.LibrarySettingsActivity";
	public static final String CLASSNAME_STORE_PURCHASE_HISTORY_ACTIVITY = "com.cyvevo.bookland.mvc.controller.activity.OwnedBooksActivity";

	public static final String CLASSNAME_READ_RATE_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.readrate.ReadRateActivity";
	public static final String CLASSNAME_READ_RATE_SHARE_ACTIVITY = "com.cyvevo.bookstall.simpleandroid.readrateshare.RRShareQuoteActivity";


	public static final String CLASSNAME_START_ACTIVITY = "com.cyvevo.reader.StartActivity";

	public static final String CLASSNAME_ABOUT_ACTIVITY = "com.cyvevo.bookutils.activities.AboutActivity";

	public static final String STORE_ACCOUNT_AUTH_TOKEN_TYPE = PACK + ".store";

	public static final String SHARED_PREF_NAME = "settings";

		// Settings for sending crash reports by email or through a form endpoint with a user and
		// password.
		public static final String ACRA_REPORT_EMAIL_ADDRESS = "acra@reports.example";
		public static final String ACRA_REPORT_FORM_URI = "http://log.reports.example/acra-pbreader/_design/acra-storage/_update/report";

		public static final String ACRA_REPORT_FORM_USER = "YOUR_ACRA_USER";
		public static final String ACRA_REPORT_FORM_PWD = "YOUR_ACRA_PASSWORD";


	public static final String PRIVACY_POLICY_LINK = "http://www.store.example/ru/help/privacy-policy";
	public static final String TERMS_OF_USE_LINK = "https://www.retailer.example/retailer-cgv";
	public static final String ONE_CLICK_LINK = "http://www.store.example/ru/help/legal/1-click";
	
	// Evaluated once when the class loads, from the external-storage root; the leading dot in the
	// folder name hides it from normal listings on Unix-like systems.
	public static final File TEA_DIR_FILE = new File(Environment.getExternalStorageDirectory(), 
			EXTERNAL_RESOURCE_DIR_NAME);
	// Built from the same root and folder name as TEA_DIR_FILE, so both denote the same path.
	public static final File TEA_DIR_FILE2 = new File(Environment.getExternalStorageDirectory(),
			EXTERNAL_RESOURCE_DIR_NAME);

	private AppConst() {
	}
	
	// A bare file name; the directory it is opened in is chosen by the caller.
	public static final String BOOKS_DB_FILENAME = "allbooks.db";
}
