package com.cyvevo.settings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Conversions of folder sets for settings: to paths, and to and from the one string a preference
 * keeps (one path a line).
 */
public final class AppSettingsUtil {

	private static final String SEPARATOR = "\n";

	private AppSettingsUtil() {
	}

	/**
	 * The absolute paths of the files, in the set's order.
	 */
	public static List<String> convert(Set<File> files) {
		List<String> paths = new ArrayList<String>(files.size());
		for (File file : files) {
			paths.add(file.getAbsolutePath());
		}
		return paths;
	}

	public static String fromSetToString(Set<File> files) {
		StringBuilder sb = new StringBuilder();
		for (File file : files) {
			if (sb.length() > 0) {
				sb.append(SEPARATOR);
			}
			sb.append(file.getAbsolutePath());
		}
		return sb.toString();
	}

	/**
	 * Adds the files the string names to the set. A null or empty string adds nothing.
	 */
	public static void fromStringToSet(String value, Set<File> files) {
		if (value == null || value.length() == 0) {
			return;
		}
		for (String path : value.split(SEPARATOR)) {
			if (path.length() > 0) {
				files.add(new File(path));
			}
		}
	}

	/**
	 * Returns the path of the mount point that the new one equals, lies in or contains, or null
	 * when it conflicts with none.
	 */
	public static String findConflictingMountPoint(File newMountPoint, Set<File> mountPoints) throws IOException {
		String newPath = newMountPoint.getCanonicalPath();
		for (File mountPoint : mountPoints) {
			String path = mountPoint.getCanonicalPath();
			if (newPath.equals(path) || newPath.startsWith(path + File.separator)
					|| path.startsWith(newPath + File.separator) || "/".equals(path) || "/".equals(newPath)) {
				return mountPoint.getAbsolutePath();
			}
		}
		return null;
	}
}
