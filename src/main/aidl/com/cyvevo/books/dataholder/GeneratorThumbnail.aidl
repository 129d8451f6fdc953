package com.cyvevo.books.dataholder;

/**
 * GeneratorThumbnailService: renders the cover of a book file, as image bytes, or null.
 */
interface GeneratorThumbnail {
    byte[] generate(String bookPath, int thumbWidth, int thumbHeight);
}
