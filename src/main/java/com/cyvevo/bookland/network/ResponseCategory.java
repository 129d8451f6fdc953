/*
 * Maps a category tree: each Category has id and count attributes, a label, and a subcategories
 * list of the same type, so nesting depth follows the XML.
 */
package com.cyvevo.bookland.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

import java.util.List;

final class ResponseCategory extends ResponseBase {

    public Category category;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public final static class Category {
        @JacksonXmlProperty(isAttribute = true)
        public int id, count;
        public String label;
        /**
         * contentAs names the enclosing class, which is what allows the recursion.
         */
        @JsonDeserialize(contentAs = Category.class)
        public List<Category> subcategories;
    }

}
