/*
 * Lazily builds a single shared Volley ImageLoader, using double-checked locking on the volatile
 * field. ApplicationContainer's context must be set before the first call, because the request
 * queue is created from it.
 */
package com.cyvevo.bookland.util;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The one image loader of the store's covers, with a memory cache of the last pictures.
 */
public class ImageLoaderContainer {

	/**
	 * The limit is in bytes, because sizeOf measures bitmaps in bytes: one 1000×1000 ARGB_8888
	 * bitmap takes 4 × 1,000,000 = 4,000,000 bytes, almost the whole cache.
	 */
	private static final int CACHE_SIZE = 4 * 1024 * 1024;

	private static volatile ImageLoader imageLoader;

	public static ImageLoader getImageLoader() {
		if (imageLoader == null) {
			synchronized (ImageLoaderContainer.class) {
				if (imageLoader == null) {
					RequestQueue queue = Volley.newRequestQueue(ApplicationContainer.getContext());
					imageLoader = new ImageLoader(queue, new BitmapCache());
				}
			}
		}
		return imageLoader;
	}

	private static class BitmapCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

		BitmapCache() {
			super(CACHE_SIZE);
		}

		@Override
		protected int sizeOf(String key, Bitmap value) {
			// The memory held by the pixels, so older entries are evicted once the total passes
			// CACHE_SIZE.
			return value.getRowBytes() * value.getHeight();
		}

		@Override
		public Bitmap getBitmap(String url) {
			return get(url);
		}

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			put(url, bitmap);
		}
	}
}
