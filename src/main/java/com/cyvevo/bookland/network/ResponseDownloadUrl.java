/*
 * Maps a list of books, each with id and status attributes plus download_url and format elements.
 */
package com.cyvevo.bookland.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

final class ResponseDownloadUrl extends ResponseBase {

    @JsonDeserialize(contentAs=Book.class)
    public List<Book> books;
    
    /**
     * Separate from ResponseBooks.Book; only these four fields are read and the rest are skipped.
     */
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class Book {
        @JacksonXmlProperty(isAttribute = true)
        public String id, status;
        public String download_url, format;
    }

}
