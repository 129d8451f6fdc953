/*
 * Maps the user element to user_id, email, session token and expiry, and name fields.
 */
package com.cyvevo.bookland.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlText;

final class ResponseUser extends ResponseBase {

    public User user;
    
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class User {
        public int user_id;
        public String email;
        /**
         * JacksonXmlText(false) keeps these fields as child elements rather than the element's
         * text content.
         */
        @JacksonXmlText(false)
        public String session_token, firstname, lastname;
        @JacksonXmlText(false)
        public long session_expires;
    }

}
