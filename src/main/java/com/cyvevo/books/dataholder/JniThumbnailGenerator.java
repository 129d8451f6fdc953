/*
 * Creates a native thumbnail generator lazily on the first generate call, using the profile and
 * resources directories, then renders thumbnails as byte arrays. All access to the handle is
 * synchronized on the instance. release frees the generator, and finalize calls release.
 */
package com.cyvevo.books.dataholder;

import com.cyvevo.books.GlobalUtils;

public class JniThumbnailGenerator {

    /**
     * защищена синхронизацией
     */
    private int mGeneratorPtr;

    /**
     * Returns null when native creation yields 0. Because the field stays 0, the next call tries
     * to create the generator again.
     */
    public synchronized byte[] generate(String bookPath, int thumbWidth, int thumbHeight) {
        if (mGeneratorPtr == 0) {
            mGeneratorPtr = createThumbnailGenerator0(GlobalUtils.getProfileDir(), GlobalUtils.getResourcesDir());
        }
        return mGeneratorPtr == 0 ? null : createThumbnail0(mGeneratorPtr, bookPath, thumbWidth, thumbHeight);
    }

    public synchronized void release() {
        int ptr = mGeneratorPtr;
        if (ptr != 0) {
            // Zeroing the field before the native release means a later generate builds a fresh
            // generator instead of reusing a freed handle.
            mGeneratorPtr = 0;
            releseThumbnailGenerator0(ptr);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        release();
    }

    private native int  createThumbnailGenerator0(String pathProfile, String pathDir);
    private native byte[] createThumbnail0(int generatorPtr, String filePath, int thumbWidth, int thumbHeight);
    private native void releseThumbnailGenerator0(int generatorPtr);
}
