/*
 * Maps a response whose lcp_key entries sit inside an lcp_keys wrapper element, each carrying one
 * user_key string.
 */
package com.cyvevo.bookland.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlElementWrapper;

import java.util.List;

@SuppressWarnings("javadoc")
public class ResponseLcpKeys extends ResponseBase {

    /**
     * Held as a string, the same type as the code field of the inherited Message.
     */
    public static final String LCP_MAX_DEVICE_ERRCODE = "103";

    /**
     * With useWrapping=true and localName lcp_keys, the list is read from repeated children of
     * that wrapper element rather than from loose siblings.
     */
    @JsonDeserialize(contentAs=LcpKey.class)
    @JacksonXmlElementWrapper(useWrapping=true, localName="lcp_keys")
    public List<LcpKey> lcp_key;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class LcpKey {
        public String user_key;
    }
}
