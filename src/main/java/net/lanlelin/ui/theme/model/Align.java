/*
 * Reads alignment names from theme JSON through Jackson without regard to case, returning NONE for
 * null or unknown text.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum Align {
    NONE,
    CENTER,
    START,
    END,
    LEFT,
    RIGHT,
    TOP,
    BOTTOM,
    FILL;

    private static final Align[] VALUES = values();

    @JsonCreator
    public static Align valueOfString(String value) {
        if (value != null) {
            for (final Align mode : VALUES) {
                if (mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            return NONE;
        }
        return NONE;
    }

    public static Align valueOfInt(int value) {
        // Index 4 gives LEFT; anything outside 0 to 8 gives NONE, so reordering the constants
        // changes what stored numbers mean.
        return (value >= 0) && (value < VALUES.length) ? VALUES[value] : NONE;
    }
}
