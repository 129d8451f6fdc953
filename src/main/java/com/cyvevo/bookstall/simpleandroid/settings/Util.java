package com.cyvevo.bookstall.simpleandroid.settings;

import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * File names of the reading data exports: the settings screens show them without their
 * extension.
 */
public class Util {

	public static final String EXPORT_EXTENSION = ".json";

	/**
	 * The name with the export extension added when it lacks it; null for an empty name.
	 */
	public static String withExtension(String fname) {
		if (TextUtils.isEmpty(fname))
			return null;
		return fname.endsWith(EXPORT_EXTENSION) ? fname : fname + EXPORT_EXTENSION;
	}

	/**
	 * A name of the current date and time, without extension.
	 */
	public static String generateExportDataFilename() {
		return "reading_data_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	/**
	 * The export files of the folder, sorted by name; empty when the folder can't be read.
	 */
	public static File[] listFiles(String path) {
		File[] files = path == null ? null : new File(path).listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile() && f.getName().endsWith(EXPORT_EXTENSION);
			}
		});
		if (files == null)
			return new File[0];
		Arrays.sort(files);
		return files;
	}

	public static String[] cutExtensionFilenameList(File[] files) {
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			names[i] = name.substring(0, name.length() - EXPORT_EXTENSION.length());
		}
		return names;
	}
}
