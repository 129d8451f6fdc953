package com.cyvevo.bookland.util;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Records the files known for one book, split into full and sample sets; putting the same file
 * twice is ignored.
 */
public class RealBookFile {

	 public static enum FileType {
		FULL,
		SAMPLE,
		ANY
	}

	private Set<File> fullBookFiles = new HashSet<File>();
	private Set<File> sampleFiles = new HashSet<File>();

	public RealBookFile() {

	}

	/**
	 *
	 * @param file file of book
	 * @param fileType type of file, {@link RealBookFile.FileType}
	 * @throws IllegalArgumentException if use {@link RealBookFile.FileType#ANY}
	 */
	public void put(File file, FileType fileType) {

		// ANY is only meaningful for queries, so it cannot be stored.
		if (fileType == FileType.ANY) {
			throw new IllegalArgumentException("use FileType.FULL or FileType.SAMPLE");
		}

		if (fileType == FileType.SAMPLE) {
			sampleFiles.add(file);
		} else {
			fullBookFiles.add(file);
		}
	}

	/**
	 * Check does we have file of type "fileType".
	 *
	 * @param fileType - {@link FileType} type of book file
	 * @return true if we have this file in data base and false otherwise.
	 * @see #check() if fileType is FileType.ANY
	 */
	public boolean exist(final FileType fileType) {

		boolean isExist;

		switch (fileType) {
			case FULL:
				// Only checks what was recorded, not the disk; getBetterFile checks the disk.
				isExist = !fullBookFiles.isEmpty();
				break;
			case SAMPLE:
				isExist = !sampleFiles.isEmpty();
				break;
			default:
				isExist = check();
		}

		return isExist;
	}

	public boolean exist(File file, FileType fileType) {

		boolean isExist;

		switch (fileType) {

			case FULL:
				isExist = fullBookFiles.contains(file);
				break;
			case SAMPLE:
				isExist = sampleFiles.contains(file);
				break;
			default:
				// ANY matches the file in either set.
				isExist = exist(file);
		}

		return isExist;
	}

	public boolean exist(File file) {
		return fullBookFiles.contains(file) || sampleFiles.contains(file);
	}

	/**
	 * Try to return better file, at first try get full version and if can't try to get book sample.
	 *
	 * @return File or null if can't find appropriate file.
	 * @see RealBookFile.FileType#FULL
	 * @see RealBookFile.FileType#SAMPLE
	 */
	public File getBetterFile() {

		// A full book is preferred over a sample.
		File betterFile = getBetterFile(FileType.FULL);
		if (betterFile == null) {
			betterFile = getBetterFile(FileType.SAMPLE);
		}

		return betterFile;
	}

	/**
	 * Try to return an existing file of the given type.
	 *
	 * @param fileType type of file,
	 *                 {@link RealBookFile.FileType#FULL} for full book
	 *                 {@link RealBookFile.FileType#SAMPLE} for sample
	 *                 {@link RealBookFile.FileType#ANY} for any
	 * @return File or null if can't find appropriate file.
	 */
	public File getBetterFile(FileType fileType) {

		File betterFile;
		switch (fileType) {
			case FULL:
				betterFile = getAnyExistFile(fullBookFiles);
				break;
			case SAMPLE:
				betterFile = getAnyExistFile(sampleFiles);
				break;
			default:
				// ANY delegates to the no-argument method, which asks only for FULL and SAMPLE, so
				// it does not recurse further.
				betterFile = getBetterFile();
		}

		return betterFile;
	}

	private static File getAnyExistFile(Set<File> files) {

		if (files == null || files.isEmpty()) {
			return null;
		}

		// HashSet order is unspecified, so when several files exist it is not fixed which one is
		// returned.
		File[] arrFiles = new File[files.size()];
		files.toArray(arrFiles);

		for (File file : arrFiles) {
			if (file.exists()) {
				return file;
			}
		}

		return null;
	}

	/**
	 * Check does we have any book file.
	 *
	 * @return  - true if we have this file in data base and false otherwise.
	 */
	public boolean check() {
		return !fullBookFiles.isEmpty() || !sampleFiles.isEmpty();
	}
}
