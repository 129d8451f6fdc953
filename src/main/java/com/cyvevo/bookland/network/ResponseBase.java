/*
 * Common fields for every XML response type: a status message block, a service block, and an
 * api_version attribute on the root element.
 */
package com.cyvevo.bookland.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class ResponseBase {

    public Message message;
    public Service service;
    @JacksonXmlProperty(isAttribute=true)
    public int api_version;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static final class Message {
        public String status;
        public String code;
        public String text;
    }

    /**
     * Lacks the ignoreUnknown flag that Message has, so unknown child elements here follow the
     * mapper's own setting.
     */
    public static final class Service {
        public String name;
        public String id;
    }
}
