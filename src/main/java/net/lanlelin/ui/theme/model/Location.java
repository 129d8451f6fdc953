/*
 * Looks up a location by name without regard to case, returning AUTO for null or unknown names.
 */
package net.lanlelin.ui.theme.model;

public enum Location {
    AUTO,
    CENTER,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT;

    public static Location valueOfString(String value) {
        if (value != null) {
            for (final Location loc : VALUES) {
                if (loc.name().equalsIgnoreCase(value)) {
                    return loc;
                }
            }
            return AUTO;
        }
        return AUTO;
    }

    /**
     * This is declared after the lookup but filled during class initialization, which finishes
     * before any static method runs, so the loop sees every constant.
     */
    public static final Location[] VALUES = values();
}
