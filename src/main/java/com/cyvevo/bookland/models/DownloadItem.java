/*
 * An immutable download entry with a required id and url; a null format is stored as an empty
 * string. Equality and hashing use the id and format but not the url, so two entries for the same
 * id and format with different urls are equal.
 */
package com.cyvevo.bookland.models;

public final class DownloadItem {
	public final String id;
	public final String format;
	public final String url;

	public DownloadItem(String id, String format, String url) {
		if (id == null || id.length() == 0 || url == null || url.length() == 0)
			throw new IllegalArgumentException();
		this.id = id;
		// Storing an empty string lets equals and hashCode call the format's methods without a
		// null check.
		this.format = format == null ? "" : format;
		this.url = url;
	}
	public String getId() {
		return id;
	}
	public String getFormat() {
		return format;
	}
	public String getUrl() {
		return url;
	}
	@Override
	public String toString() {
		return "DownloadItem [id=" + id + ", format=" + format + ", url=" + url + "]";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof DownloadItem))
			return false;
		final DownloadItem that = (DownloadItem) o;
		if (!this.format.equals(that.format))
			return false;
		if (!this.id.equals(that.id))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = id.hashCode();
		result = 31 * result + format.hashCode();
		return result;
	}
}
