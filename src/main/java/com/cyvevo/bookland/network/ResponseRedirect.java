/*
 * Maps a redirect element into its type and link strings; unknown children of redirect are
 * skipped.
 */
package com.cyvevo.bookland.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

final class ResponseRedirect extends ResponseBase {

    public Redirect redirect;
    
    @JsonIgnoreProperties(ignoreUnknown=true)
    public static final class Redirect {
        public String type;
        public String link;
    }

}
