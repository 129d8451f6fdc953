/*
 * Wraps a native key-value store of byte arrays that its log messages call the thumbs cache,
 * configured with a file name and a size in megabytes. init creates the native object once and
 * configures it. put, get, exist, delete and flash forward to it and turn any Throwable into a log
 * entry plus false or null. release frees the handle and clears the init flag, and finalize frees
 * the handle if it is still held. Nothing here is synchronized, so callers must order the calls
 * themselves.
 */
package com.cyvevo.books.dataholder;

import com.cyvevo.books.Log;

public class PbrlObjectsCache {

    /**
     * 0 means no native object exists yet or it was released.
     */
    private int cache_ptr = 0;
    private boolean init;

    public boolean init(String cacheFileName, int cacheSizeMb) {
        boolean res = false;
        try {
            if (cache_ptr == 0) {
                cache_ptr = create0();
            }
            // A repeated init reuses the existing native object and only reconfigures it. If init0
            // throws, the init flag keeps its previous value and false is returned.
            res = init = init0(cache_ptr, cacheFileName, cacheSizeMb);
        } catch (Throwable err) {
            Log.e("dataholder", err, "thumbs cache init error");
        }
        return res;
    }

    /**
     * The compression value is passed to the native side unchanged; this class applies no range
     * check.
     */
    public boolean put(String key, byte[] value, int compression) {

        boolean res = false;
        try {
            res = put0(cache_ptr, key, value, compression);
        } catch (Throwable thr) {
            Log.e("dataholder", thr, "put a thumb error");
        }
        return res;
    }

    public byte[] get(String key) {

        byte[] res = null;
        try {
            res = get0(cache_ptr, key);
        } catch (Throwable thr) {
            Log.e("dataholder", thr, "get a thumb error");
        }
        return res;
    }

    public boolean exist(String key) {

        boolean res = false;
        try {
            res = exist0(cache_ptr, key);
        } catch (Throwable thr) {
            Log.e("dataholder", thr, "check a thumb exists error");
        }
        return res;
    }

    public boolean delete(String key) {

        boolean res = false;
        try {
            res = delete0(cache_ptr, key);
        } catch (Throwable thr) {
            Log.e("dataholder", thr, "delete a thumb error");
        }
        return res;
    }

    public boolean isInit() {
        return init;
    }

    /**
     * Returns false without a native call while the cache is not initialised.
     */
    public boolean flash() {
        boolean res = false;
        if (init) {
            try {
                res = flash0(cache_ptr);
            } catch (Throwable thr) {
                Log.e("dataholder", thr, "flash thumbs error");
            }
        }
        return res;
    }

    /**
     * Unlike the other operations, this has no try/catch and no init check, so a native error
     * reaches the caller.
     */
    public boolean removeEmptyData() {
        return removeEmptyData0(cache_ptr);
    }

    /**
     * If release0 throws, the handle keeps its value, but the init flag is still cleared.
     */
    public void release() {
        if (cache_ptr != 0) {
            try {
                release0(cache_ptr);
                cache_ptr = 0;
            } catch (Throwable thr) {
                Log.e("dataholder", thr, "release thumbs error");
            }
        }
        init = false;
    }

    @Override
    protected void finalize() throws Throwable {
        if (cache_ptr != 0) {
            int ptr = cache_ptr;
            // The field is cleared before the native release, so the handle is not released twice.
            cache_ptr = 0;
            try {
                release0(ptr);
            } catch (Throwable thr) {
                Log.e("dataholder", thr, "release thumbs error");
            }
        }
    }

    private native int create0();
    private native boolean init0(int cache_ptr, String cacheFileName, int cacheSizeMb);
    private native boolean put0(int cache_ptr, String key, byte[] value, int compression);
    private native byte[] get0(int cache_ptr, String key);
    private native boolean exist0(int cache_ptr, String key);
    private native boolean delete0(int cache_ptr, String key);
    private native boolean flash0(int cache_ptr);
    private native boolean removeEmptyData0(int cache_ptr);
    private native void release0(int cache_ptr);
}
