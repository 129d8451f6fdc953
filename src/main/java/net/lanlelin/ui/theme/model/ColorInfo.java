/*
 * Reads theme colors from JSON through a Jackson deserializer, from either a bare value string or
 * an object with name, value and states. Each value, and each state's value, is turned into a
 * packed ARGB int by parseColor, and 0 is stored when it does not parse. A named color whose value
 * parses goes into a static map shared by all deserializations, so a later color can use that name
 * as its value. The order of the colors matters: a name resolves only once its color has been
 * read, and resetColors empties the map.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A theme color: a name, its value ("#RGB", "#ARGB", "#RRGGBB", "#AARRGGBB" or the name of a
 * color read before it) and optional values for sets of state flags. Written either as an object
 * or as a plain value string.
 */
@JsonDeserialize(using = ColorInfo.ColorDeserializer.class)
public class ColorInfo {
    /**
     * Null when the color was written as a bare string.
     */
    public String name;
    public String value;
    /**
     * Also 0 when value is null or does not parse, the same int as fully transparent black.
     */
    public int value_argb;
    public List<StateInfo> states;

    public static class StateInfo {
        public List<String> flags;
        public String value;
        public int value_argb;
    }

    /**
     * Remembers every named color it has read, so later colors can refer to it by name.
     */
    public static class ColorDeserializer extends JsonDeserializer<ColorInfo> {
        /**
         * Every access synchronizes on the map itself.
         */
        private static final Map<String, Integer> named_colors = new HashMap<String, Integer>();

        public static void resetColors() {
            synchronized (named_colors) {
                named_colors.clear();
            }
        }

        /**
         * Null when the value is neither a color literal nor a known color name.
         */
        public static Integer parseColor(String value) {
            if (value == null)
                return null;
            String v = value.trim();
            if (v.startsWith("#")) {
                String hex = v.substring(1);
                // Short forms double each digit: "#F0A" becomes "FF00AA" and "#8F0A" becomes
                // "88FF00AA".
                if (hex.length() == 3 || hex.length() == 4) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < hex.length(); i++)
                        sb.append(hex.charAt(i)).append(hex.charAt(i));
                    hex = sb.toString();
                }
                // Six digits get an opaque alpha, so "FF00AA" becomes "ffFF00AA".
                if (hex.length() == 6)
                    hex = "ff" + hex;
                // Any other length, such as 5 or 7 digits, is not a color.
                if (hex.length() != 8)
                    return null;
                try {
                    // Parsed as a long because "ff..." is above the int range; the cast keeps the
                    // low 32 bits, so "ffff0000" gives -65536.
                    return (int) Long.parseLong(hex, 16);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            // A leading "@" is dropped, so "@accent" and "accent" find the same color.
            if (v.startsWith("@"))
                v = v.substring(1);
            synchronized (named_colors) {
                // Null for a name not stored yet.
                return named_colors.get(v);
            }
        }

        @Override
        public ColorInfo deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            ColorInfo ci = new ColorInfo();
            // A bare string gives a color with no name and null states.
            if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
                ci.value = jp.getText();
            } else {
                // The tree read here holds the whole object, so the fields below are taken from
                // it.
                JsonNode node = jp.readValueAsTree();
                ci.name = node.hasNonNull("name") ? node.get("name").asText() : null;
                ci.value = node.hasNonNull("value") ? node.get("value").asText() : null;
                JsonNode states = node.get("states");
                if (states != null && states.isArray()) {
                    ci.states = new ArrayList<StateInfo>();
                    for (JsonNode sn : states) {
                        StateInfo si = new StateInfo();
                        // A state with no "flags" key gets an empty list.
                        si.flags = new ArrayList<String>();
                        JsonNode flags = sn.get("flags");
                        if (flags != null) {
                            for (Iterator<JsonNode> it = flags.elements(); it.hasNext(); )
                                si.flags.add(it.next().asText());
                        }
                        si.value = sn.hasNonNull("value") ? sn.get("value").asText() : null;
                        Integer argb = parseColor(si.value);
                        si.value_argb = argb == null ? 0 : argb;
                        ci.states.add(si);
                    }
                }
            }
            Integer argb = parseColor(ci.value);
            ci.value_argb = argb == null ? 0 : argb;
            // Only a named color whose value parsed is remembered; a later color with the same
            // name replaces the stored value.
            if (ci.name != null && ci.name.length() > 0 && argb != null) {
                synchronized (named_colors) {
                    named_colors.put(ci.name, argb);
                }
            }
            return ci;
        }
    }
}
