package net.lanlelin.ui.theme.model;

/**
 * A named property that theme expressions and widgets can read.
 */
public interface IPropertyInfo {
    String getKey();

    IPropertyProvider getProvider();

    PropertyType getType();

    String getValue();

    /** A JSON-like description, such as "{ dflt:\"a\", values:[\"a\",\"b\"]}". */
    String getDescription();
}
