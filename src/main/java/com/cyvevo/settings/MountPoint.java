/*
 * Discovers the device's storage mount points for the scanner settings by merging three sources:
 * entries in the vold fstab file, the standard external storage directory, and a fixed sdcard path
 * on one family of older devices. Each candidate is resolved to its canonical file, collected in a
 * path-sorted set, then filtered through the same conflict check used for custom mount points. The
 * fstab file is parsed on the first call and the result is cached in a static field.
 */
package com.cyvevo.settings;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Help to discover predefined mount points on the device.
 */
class MountPoint {
	
	private static final String REGEX_SPLIT = "\\s+";
	private static final String DEV_MOUNT = "dev_mount";
	private static final String EP = "ep";
	private static final String POCKETBOOK = "pocketbook";
	
	private static final File VOLD_FSTAB_FILE = new File("/system/etc/vold.fstab");
	/**
	 * Null until getFromVold first runs; after that it holds the unmodifiable parsed list, which
	 * is empty if the file was missing or unreadable, so the file is not read again.
	 */
	private static List<File> VOLD_MOUNT_POINT_LIST = null;
	private static final File SDCARD_FILE = new File("/mnt/sdcard");
	
	/**
	 * Read settings from system information.
	 * @return read existing mount points
	 */
	static Set<File> getSystemMountPoints() {
		Set<File> readCanonicalMountPoints = new TreeSet<File>();
		
		// from vold
		for (File v : getFromVold()) {
			try {
				// A candidate whose canonical path cannot be resolved is silently dropped.
				readCanonicalMountPoints.add(v.getCanonicalFile());
			} catch (IOException e) {}
		}
		// from common API
		try {
			readCanonicalMountPoints.add(Environment.getExternalStorageDirectory().getCanonicalFile());
		} catch (IOException e) {}
		
		// on old PocketBook EP boards also add /mnt/sdcard
		if (Build.VERSION.SDK_INT <= 10 && POCKETBOOK.equalsIgnoreCase(Build.BRAND)
				&& Build.BOARD != null && Build.BOARD.toLowerCase().startsWith(EP)) {
			try {
				readCanonicalMountPoints.add(SDCARD_FILE.getCanonicalFile());
			} catch (IOException e) {}
		}
		
		// remove files hierarchy, if we have parent folder we can exclude other children
		TreeSet<File> noDupsCanonicalMountPoints = new TreeSet<File>();
		// The TreeSet iterates in path order, and a path always sorts before any longer path it is
		// a prefix of, so a parent directory is considered before its children are checked against
		// it.
		for (File readCanonicalMount : readCanonicalMountPoints) {
			try {
				String conflictMount = AppSettingsUtil.findConflictingMountPoint(readCanonicalMount, noDupsCanonicalMountPoints);
				if (conflictMount == null) {
					noDupsCanonicalMountPoints.add(readCanonicalMount);
				}
			} catch (IOException e) {
				// A point whose check throws is left out of the result.
				e.printStackTrace();
			}
		}
		
		return noDupsCanonicalMountPoints;
	}
	
	private static List<File> getFromVold() {
		if (VOLD_MOUNT_POINT_LIST == null) {
			VOLD_MOUNT_POINT_LIST = Collections.unmodifiableList(readFromVold());
		}
		return VOLD_MOUNT_POINT_LIST;
	}
	
	private static ArrayList<File> readFromVold() {
		ArrayList<File> propertiesList = new ArrayList<File>();
		if (VOLD_FSTAB_FILE.exists() && VOLD_FSTAB_FILE.canRead()) {
			BufferedReader propReader = null;
			try {
				propReader = new BufferedReader(new FileReader(VOLD_FSTAB_FILE));
				String line = null;
				while ((line = propReader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith(DEV_MOUNT)) {
						// For example, the line "dev_mount sdcard /mnt/sdcard auto
						// /devices/platform" splits into five tokens and contributes /mnt/sdcard,
						// while lines with three tokens or fewer are skipped. Lines are trimmed
						// first, so indented entries still match but commented-out ones do not.
						String[] args = line.split(REGEX_SPLIT);
						if (args != null && args.length > 3) {
							// args[0] = dev_mount, args[1] = label, args[2] = mount point,
							// args[3] = mount options args[4] = mount options
							if (!TextUtils.isEmpty(args[2])) {
								propertiesList.add(new File(args[2]));
							}
						}
					}
				}
			} catch (FileNotFoundException e) {
				// An I/O error ends parsing but keeps the entries already read, and the reader is
				// closed in finally either way.
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (propReader != null) {
					try {
						propReader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		return propertiesList;
	}
	
}
