package net.lanlelin.ui.theme.model;

/**
 * The kind of value an apps property holds; an Enum property's description lists its values.
 */
public enum PropertyType {
    Str,
    Int,
    Float,
    Bool,
    Enum
}
