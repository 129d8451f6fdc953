/*
 * Maps a list of books where only each book's id attribute is kept; any other book content is
 * ignored.
 */
package com.cyvevo.bookland.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

final class ResponseOwnedIds extends ResponseBase {

    /**
     * Stays null when no books element is present.
     */
    @JsonDeserialize(contentAs=Book.class)
    public List<Book> books;
    
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class Book {
        @JacksonXmlProperty(isAttribute = true)
        public String id;
    }

}
