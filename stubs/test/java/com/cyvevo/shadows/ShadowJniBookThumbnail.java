/*
 * Stand-in for the natives of JniBookThumbnail: covers of the handle's size (BookMeta.cover).
 */
package com.cyvevo.shadows;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

@Implements(className = "com.cyvevo.bookshelf.lib.JniBookThumbnail")
public class ShadowJniBookThumbnail {

	private static final Map<Integer, int[]> sSizes = new HashMap<Integer, int[]>();
	private static int sNextHandle = 1;

	@Resetter
	public static synchronized void reset() {
		sSizes.clear();
	}

	@Implementation
	protected int newThumbnail0(int ptr, int width, int height, String profileDir, String[] resourcesDir) {
		synchronized (ShadowJniBookThumbnail.class) {
			sSizes.put(sNextHandle, new int[]{width, height});
			return sNextHandle++;
		}
	}

	@Implementation
	protected byte[] getThumbnail0(int ptr, String bookFileName) {
		int[] size;
		synchronized (ShadowJniBookThumbnail.class) {
			size = sSizes.get(ptr);
		}
		return size == null ? null : BookMeta.cover(bookFileName, size[0], size[1]);
	}

	@Implementation
	protected void deleteThumbnail0(int ptr) {
		synchronized (ShadowJniBookThumbnail.class) {
			sSizes.remove(ptr);
		}
	}

	@Implementation
	protected void flash0(int ptr) {
	}
}
