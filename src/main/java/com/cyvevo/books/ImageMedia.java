package com.cyvevo.books;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/** An image as encoded bytes (JPEG, PNG...). */
public class ImageMedia extends BaseMedia {

	public ImageMedia(String name, String mime_type, byte[] data) {
		super(name, mime_type, data);
	}

	/** Decodes the image; null when the bytes are not an image. */
	public Bitmap toBitmap() {
		return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
