/*
 * Keeps the app's persistent settings as static nested groups, each pairing preference key
 * constants with typed getters and setters over the store returned by
 * GlobalUtils.getSharedPreference(). Every setter edits a single key and commits it at once. Every
 * getter supplies its own default when the key is absent, so nothing has to be set up first. The
 * Scanner group adds mount point logic on top: user-added mount points are stored as one
 * serialized string, and when there are none it falls back to the points found by MountPoint. Some
 * groups hold only key constants and defaults, with no accessors.
 */
package com.cyvevo.settings;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.cyvevo.books.GlobalUtils;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public final class AppSettings {

	/**
	 * Name of application preferences set
	 */
	public final static String SETTINGS_NAME =	"settings";

	/**
	 * Store settings about dropbox
	 */
	public final static class Dropbox {

	
		// preferences keys
		
		public final static String SYNC_ENABLED =	"pref_dropbox_sync_enabled";
		public final static String SYNC_AUTO =		"pref_dropbox_sync_auto";
		public final static String SYNC_WIFI_ONLY =	"pref_dropbox_sync_wifi_only";
		public final static String BACKUP_ENABLED =	"pref_backup_enabled";

		private final static String ACCESS_KEY =	"pref_dropbox_access_key";
		private final static String ACCESS_SECRET =	"pref_dropbox_access_secret";
		
	
		// data getters/setters
		
		public static void putSyncEnabled(boolean syncEnabled) {
			GlobalUtils.getSharedPreference().
				edit().putBoolean(SYNC_ENABLED, syncEnabled).commit();
		}
		/**
		 * Sync stays off until it is enabled explicitly, while backup, automatic sync and the
		 * Wi-Fi-only restriction below all default to on.
		 */
		public static boolean isSyncEnabled() {
			return GlobalUtils.getSharedPreference().
				getBoolean(SYNC_ENABLED, false);
		}

		
		public static boolean isBackupEnabled() {
			return GlobalUtils.getSharedPreference().
				getBoolean(BACKUP_ENABLED, true);
		}
		

		public static void putAccessSecret(String accessSecret) {
			GlobalUtils.getSharedPreference().edit().
				putString(ACCESS_SECRET, accessSecret).commit();
		}
		/**
		 * Both the access key and the access secret are read back as plain strings and are null
		 * when nothing has been saved.
		 */
		public static String getAccessSecret() {
			return GlobalUtils.getSharedPreference().
				getString(ACCESS_SECRET, null);
		}

		
		public static boolean isSyncAuto() {
			return GlobalUtils.getSharedPreference().
					getBoolean(SYNC_AUTO, true);
		}
		public static boolean isSyncWifiOnly() {
			return GlobalUtils.getSharedPreference().
					getBoolean(SYNC_WIFI_ONLY, true);
		}
		

		public static void putAccessKey(String accessKey) {
			GlobalUtils.getSharedPreference().edit().
				putString(ACCESS_KEY, accessKey).commit();
		}
		public static String getAccessKey() {
			return GlobalUtils.getSharedPreference().
				getString(ACCESS_KEY, null);
		}		
	}
	
	public final static class BookOpds {
		
		// data getters/setters

		public static boolean isEnabled() {
			return false;
		}
	}
	
	public final static class Scanner {
		
		// preferences keys
		public static String AUTOSCAN_ENABLED =				"setting.scanner.autoscan_enabled";
		private static String CUSTOM_MOUNT_POINTS =			"setting.scanner.custom_mountpoints";
		
		// data getters/setters
		
		public static void putAutoscanEnabled(boolean scanEnabled) {
			GlobalUtils.getSharedPreference().
				edit().putBoolean(AUTOSCAN_ENABLED, scanEnabled).commit();
		}
		public static boolean isAutoscanEnabled() {
			return GlobalUtils.getSharedPreference().
				getBoolean(AUTOSCAN_ENABLED, true);
		}
		
		/**
		 * Return all mount points. If user added custom mount points they returned, otherwise system mount points returned
		 * @return mount points, list can be empty if nothing found
		 */
		public static Set<File> getMountPoints() {
			// check user defined mount points
			Set<File> mountPoints = getCustomMountPoints();
			// if user added nothing, use system mount points
			if (mountPoints.isEmpty()) {
				// Custom points replace the system list completely rather than adding to it; when
				// neither source yields anything, the returned set is empty.
				mountPoints = MountPoint.getSystemMountPoints();
			}
			return mountPoints;
		}
		
		public static Set<File> getSystemMountPoints() {
			return MountPoint.getSystemMountPoints();
		}
		
		/**
		 * @return conflicting mount point if it is in conflict with existing mount points
		 */
		public static String tryCustomMountPoint(File newMountPoint) {
			String conflictingMountPoint = null;
			
			Set<File> mountPoints = getCustomMountPoints();
			try {
				// The conflict check runs only against the stored custom points, not against the
				// system ones.
				conflictingMountPoint = AppSettingsUtil.findConflictingMountPoint(newMountPoint, mountPoints);
				// if no conflicting mount point found, add new one
				if (conflictingMountPoint == null) {
					// Storing the canonical form keeps entries comparable with
					// removeCustomMountPoint, which looks them up by canonical path, and lets the
					// TreeSet collapse the same directory reached through a different path.
					mountPoints.add(newMountPoint.getCanonicalFile());
					saveCustomMountPoints(mountPoints);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, including a failing conflict check or canonical path lookup, is
				// reported as a conflict with the root path, so a non-null result means the point
				// was not added.
				conflictingMountPoint = "/";
			}
			
			return conflictingMountPoint;
		}
		
		public static boolean removeCustomMountPoint(File mountPoint) {
			Set<File> mountPoints = getCustomMountPoints();
			try {
				// Returns true only when the canonical path was stored; a point that was never
				// added, or that cannot be canonicalised, leaves storage untouched and yields
				// false.
				if (mountPoints.remove(mountPoint.getCanonicalFile())) {
					saveCustomMountPoints(mountPoints);
					return true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return false;
		}
		
		/**
		 * @return user defined mount points
		 */
		public static Set<File> getCustomMountPoints() {
			String mountPoints = GlobalUtils.getSharedPreference().
				getString(CUSTOM_MOUNT_POINTS, null);
			
			// The stored string is null before any point is saved and is handed to
			// AppSettingsUtil.fromStringToSet as is. A new sorted set is built on every call, so
			// callers can change it freely and nothing is persisted until saveCustomMountPoints
			// runs.
			Set<File> list = new TreeSet<File>();
			AppSettingsUtil.fromStringToSet(mountPoints, list);
				
			return list;
		}
		
		private static void saveCustomMountPoints(Set<File> mountPoints) {
			// Overwrites the whole stored list with one string, so callers must pass the complete
			// set and not just the change.
			GlobalUtils.getSharedPreference().
				edit().putString(CUSTOM_MOUNT_POINTS, AppSettingsUtil.fromSetToString(mountPoints)).commit();
		}
		
	}
	
	public static final class ReadRate {
		
		public final static String ENABLED = "setting.readrate.enabled";
		
		// setters/getters
		
		public static void putEnabled(boolean enable) {
			GlobalUtils.getSharedPreference().
				edit().putBoolean(ENABLED, enable).commit();
		}
		
		public static boolean isEnabled() {
			return false;
		}
	}
	
	public static final class BookStore {
		public final static String DOWNLOAD_DIRECTORY_KEY = "setting.bookstore.download_directory";
		
		public static void putDownloadDirecory(String downloadDirectory) {
			GlobalUtils.getSharedPreference().
				edit().putString(DOWNLOAD_DIRECTORY_KEY, downloadDirectory).commit();
		}
		
		public static String getDownloadDirecory() {
			String downloadDirecory = GlobalUtils.getSharedPreference().
					getString(DOWNLOAD_DIRECTORY_KEY, null);
			// On the first read the default is computed and written back, so later reads return
			// that stored path even if the external storage root changes. For example, with
			// nothing stored and storage at /storage/emulated/0, the call saves and returns that
			// root plus the fixed subfolder.
			if (downloadDirecory == null) {
				downloadDirecory = getDefaultDownloadDirectory();
				putDownloadDirecory(downloadDirecory);
			}
			return downloadDirecory;
		}
		
		public static final String getDefaultDownloadDirectory() {
			return new File(Environment.getExternalStorageDirectory(), "Decitre").getAbsolutePath();
		}			
	}
	
	public static class Debug {
		
		public static final String ACRA_LOGCAT_LEVEL =	"acra.logcat.level";
		public static final String ACRA_ENABLE =		"acra.enable";
		public static final String ACRA_USER_EMAIL =	"acra.user.email";
		
	}
	
	public static final class ExportImport {
		private final static String FOLDER = "setting.exportimport.folder";

		
		public static void putFolder(String url) {
			GlobalUtils.getSharedPreference().
				edit().putString(FOLDER, url).commit();
		}
		
		@SuppressLint("SdCardPath")
		public static String getFolder() {
			// Unlike the bookstore directory, this default is a fixed path that is never written
			// back; it is returned until putFolder stores a value.
			String url = "/sdcard/Decitre";
			return GlobalUtils.getSharedPreference().
					getString(FOLDER, url);
		}

	}



	/**
	 * Each key constant is paired with the default to use when it is absent. The download
	 * directory default is evaluated once, when the class is loaded, from the external storage
	 * root at that moment.
	 */
	public static final class Opds {
		public final static String	PREF_BOOK_AFTER_DOWNLOAD		= "opds_pref_book_after_download";
		public final static String	PREF_BOOK_AFTER_DOWNLOAD_DEFAULT= "ask";

		public final static String	PREF_ARCHIVE_AFTER_DOWNLOAD		= "opds_pref_archive_after_download";
		public final static String	PREF_ARCHIVE_AFTER_DOWNLOAD_DEFAULT	= "ask";

		public final static String	PREF_ARCHIVE_DELETE				= "opds_pref_archive_delete";
		public final static boolean	PREF_ARCHIVE_DELETE_DEFAULT		= false;

		public final static String	PREF_DOWNLOAD_DIRECTORY			= "opds_pref_download_directory";
		public final static String	PREF_DOWNLOAD_DIRECTORY_DEFAULT = new File(Environment.getExternalStorageDirectory(),
				"Download").toString();

		public final static String	PREF_COVER_LOAD					= "opds_pref_cover_load";
		public final static String	PREF_COVER_LOAD_DEFAULT			= "wifi_only";

		public final static String	PREF_PROXY_TYPE					= "opds_pref_proxy_type";
		public final static String	PREF_PROXY_TYPE_DEFAULT			= "direct";

		public final static String	PREF_PROXY_ADDRESS				= "opds_pref_proxy_address";
		public final static String	PREF_PROXY_ADDRESS_DEFAULT		= "127.0.0.1:4444";
	}
}
