/*
 * Jackson XML mapping for book responses. The root carries either a books list with attributes or
 * a single book. Each Book nests price, rating, illustration, sample, file, category and author
 * elements. Classes marked ignoreUnknown skip elements they do not declare, so extra server fields
 * do not break parsing there.
 */
package com.cyvevo.bookland.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

import java.math.BigDecimal;
import java.util.List;

final class ResponseBooks extends ResponseBase {
    
    public Books books;
    
    /**
     * Filled when the response holds one book element directly rather than a books list; either
     * field may stay null.
     */
    public Book book;

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class Books {
        
        /**
         * The useWrapping=false setting lets repeated book elements sit directly under books, each
         * mapped into this list.
         */
        @JsonProperty("book")
        @JsonDeserialize(contentAs=Book.class)
        @JacksonXmlElementWrapper(useWrapping=false)
        public List<Book> books;
        
        /**
         * Read from attributes of the books element; a missing attribute leaves its field at 0.
         */
        @JacksonXmlProperty(isAttribute = true)
        public int count, offset, all;
    }
    
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class Book
    {
        @JacksonXmlProperty(isAttribute = true)
        public String id;
        public String protection, collection;
        
        /**
         * Both share the Price shape; special_price stays null when its element is absent.
         */
        public Price price, special_price;
        public Rate rate;
        
        public Illustration illustration;
        public Sample sample;
        /**
         * These lists carry no wrapper annotation, so the mapper's default list wrapping applies
         * to them, unlike the books list above.
         */
        @JsonDeserialize(contentAs=File.class)
        public List<File> multi_format;
        
        @JsonDeserialize(contentAs=CategoryRef.class)
        public List<CategoryRef> categories;
        @JsonDeserialize(contentAs=Author.class)
        public List<Author> authors;
        
        public int number_of_pages, file_size, reviews_count;
        public String isbn,ean,title,subtitle,edition_number,publisher,
                summary,table_of_contents;
        public String lang,format, publication_date;
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class Price
    {
        /**
         * BigDecimal keeps the element text's decimal digits exactly, so 9.99 is not rounded the
         * way a float would be.
         */
        @JacksonXmlText
        public BigDecimal value;
        @JacksonXmlProperty(isAttribute = true)
        public String currency, country;        
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class Rate {
        /**
         * The element text is the rating value, while the min and max attributes give its scale.
         */
        @JacksonXmlText
        public float value;
        @JacksonXmlProperty(isAttribute = true)
        public int min, max;
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class Illustration {
        @JacksonXmlText
        public String url;
        @JacksonXmlProperty(isAttribute = true)
        public String role;
        /**
         * is_placeholder is read as an int, so that attribute must hold a number.
         */
        @JacksonXmlProperty(isAttribute = true)
        public int height, width, is_placeholder;
    }

    /**
     * Unlike its siblings it lacks ignoreUnknown, so extra attributes or children here follow the
     * mapper's setting.
     */
    public static final class Sample {
        @JacksonXmlText
        public String url;
        @JacksonXmlProperty(isAttribute = true)
        public String type;
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class File {
        @JacksonXmlProperty(isAttribute = true)
        public String id;
        
        public String format, printable, dctr_speech_synthesis, 
                allowed_transfers,copy_paste, protection;
        public int number_of_pages, file_size;
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class CategoryRef {
        @JacksonXmlProperty(isAttribute = true)
        public int id;
        @JacksonXmlText
        public String label;
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class Author {
        @JacksonXmlProperty(isAttribute = true)
        public String function;
        @JacksonXmlProperty(isAttribute = true)
        public int order, main;
        @JacksonXmlText
        public String name;
    }

    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class Redirect {
        public String type, link;
    }
}
