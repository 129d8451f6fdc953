/*
 * A file entry with a fixed id and a settable size and format. Equality and hashing use only the
 * id, so two entries with the same id are equal whatever their size or format.
 */
package com.cyvevo.bookland.models;

public final class FileModel  {
	private final String id;
	private long size;
	private FileFormat fileFormat;
	
	public String getId() {
		return id;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public FileFormat getFileFormat() {
		return fileFormat;
	}

	public FileModel(String id) {
		this.id = id;
	}

	public void setFileFormat(FileFormat fileFormat) {
		this.fileFormat = fileFormat;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof FileModel))
			return false;
		FileModel fileModel = (FileModel) o;
		// A null id throws NullPointerException here and in hashCode.
		return id.equals(fileModel.id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
	
}
