/*
 * Turns theme text or an ordinal into an action bar style, falling back to NONE instead of
 * failing; Jackson uses the string lookup when reading this enum from JSON.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum ActionBarStyle {
    NONE,
    LIST,
    TABS,
    STANDARD;

    private static final ActionBarStyle[] VALUES = values();

    @JsonCreator
    public static ActionBarStyle valueOfString(String value) {
        if (value != null) {
            for (final ActionBarStyle mode : VALUES) {
                if (mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            return NONE;
        }
        return NONE;
    }

    public static ActionBarStyle valueOfInt(int value) {
        // Ordinals follow declaration order, so 2 gives TABS; a negative or too-large value gives
        // NONE.
        return (value >= 0) && (value < VALUES.length) ? VALUES[value] : NONE;
    }
}
