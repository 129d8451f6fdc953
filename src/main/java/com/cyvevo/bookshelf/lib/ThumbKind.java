package com.cyvevo.bookshelf.lib;

/**
 * Size of the thumbnails one JniBookThumbnail makes. Equal sizes are the same kind.
 */
public final class ThumbKind {
	public final int width;
	public final int height;

	public ThumbKind(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ThumbKind))
			return false;
		ThumbKind k = (ThumbKind) o;
		return width == k.width && height == k.height;
	}

	@Override
	public int hashCode() {
		return width * 31 + height;
	}
}
