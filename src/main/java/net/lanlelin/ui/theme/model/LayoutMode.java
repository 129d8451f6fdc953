/*
 * Resolves layout modes from text or an ordinal, giving AUTO rather than failing when the input is
 * null, unmatched or out of range.
 */
package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonCreator;

public enum LayoutMode {
    AUTO,
    ICON,
    HORZ,
    VERT,
    RECT,
    DISK;

    private static final LayoutMode[] VALUES = values();

    @JsonCreator
    public static LayoutMode valueOfString(String value) {
        if (value != null) {
            for (final LayoutMode mode : VALUES) {
                if (mode.name().equalsIgnoreCase(value)) {
                    return mode;
                }
            }
            return AUTO;
        }
        return AUTO;
    }

    public static LayoutMode valueOfInt(int value) {
        // For example, 3 maps to VERT and 6 maps to AUTO, since only indices 0 to 5 exist.
        return (value >= 0) && (value < VALUES.length) ? VALUES[value] : AUTO;
    }
}
