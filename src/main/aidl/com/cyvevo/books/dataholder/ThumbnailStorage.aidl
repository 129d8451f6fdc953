package com.cyvevo.books.dataholder;

/**
 * The cover cache of ReaderDataService, keyed by book hash.
 */
interface ThumbnailStorage {
    boolean[] coverExist(in String[] hashes);
    byte[] getCover(String hash);
    boolean setCover(String hash, in byte[] data, int hash_idx);
    void release();
}
