package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.ArrayList;

/**
 * A named text in several languages.
 */
public class TextInfo {
    public String name;
    public ArrayList<Translation> translations = new ArrayList<Translation>();

    public static class Translation {
        /** Interned, so it can be compared by reference. */
        public String lang;
        public String text;

        @JsonSetter("lang")
        public void setLang(String lang) {
            this.lang = lang == null ? null : lang.intern();
        }
    }
}
