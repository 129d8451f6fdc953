package com.cyvevo.bookstall.info;

import android.graphics.Bitmap;

/**
 * The cover found for an ObtainThumbnail; image is null when the book has none.
 */
public class ResponseThumbnail {
	public final ObtainThumbnail obtainThumbnail;
	public final Bitmap image;

	public ResponseThumbnail(ObtainThumbnail obtainThumbnail, Bitmap image) {
		this.obtainThumbnail = obtainThumbnail;
		this.image = image;
	}
}
