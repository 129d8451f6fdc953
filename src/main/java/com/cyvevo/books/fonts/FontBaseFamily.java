package com.cyvevo.books.fonts;

/**
 * The generic family a font stands in for. Each constant lists the family names that select it in
 * font config files; fromString compares them ignoring case, in declaration order.
 */
public enum FontBaseFamily {
    Unspecified(""),
    Serif("serif", "times", "times new roman", "georgia"),
    SansSerif("sans-serif", "sans", "arial", "helvetica", "verdana", "tahoma"),
    Monospace("monospace", "mono", "courier", "courier new"),
    Fallback("fallback");

    public final String names[];

    FontBaseFamily(final String ... names) {
        this.names = names;
    }

    /**
     * Looks up a constant by enum name or by any of its family names, ignoring case. Null, empty
     * or unmatched input yields Unspecified.
     */
    public static FontBaseFamily fromString(final String name) {
        if (name == null || name.length() == 0)
            return Unspecified;
        for (FontBaseFamily fbf : FontBaseFamily.values()) {
            if (fbf.name().equalsIgnoreCase(name))
                return fbf;
            for (String n : fbf.names) {
                if (n.equalsIgnoreCase(name))
                    return fbf;
            }
        }
        return Unspecified;
    }
}
