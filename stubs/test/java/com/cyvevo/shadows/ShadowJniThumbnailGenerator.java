/*
 * Stand-in for the natives of JniThumbnailGenerator: the cover of a book file, its own (an EPUB's
 * cover image) or a plain generated one (BookMeta.cover).
 */
package com.cyvevo.shadows;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.cyvevo.books.dataholder.JniThumbnailGenerator")
public class ShadowJniThumbnailGenerator {

	@Implementation
	protected int createThumbnailGenerator0(String pathProfile, String pathDir) {
		return 1;
	}

	@Implementation
	protected byte[] createThumbnail0(int generatorPtr, String filePath, int thumbWidth, int thumbHeight) {
		return BookMeta.cover(filePath, thumbWidth, thumbHeight);
	}

	@Implementation
	protected void releseThumbnailGenerator0(int generatorPtr) {
	}
}
