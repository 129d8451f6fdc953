package com.cyvevo.books.fonts;

/**
 * One font file: its path (or, in the bundled templates, a file name that paths end with), the
 * family name it belongs to, its weight (400 regular, 700 bold) and style ("normal" or "italic").
 */
public class FontFileInfo {
    public static final int WEIGHT_NORMAL = 400;
    public static final String STYLE_NORMAL = "normal";

    public final String file;
    public final String name;
    public final int weight;
    public final String style;
    public FontLanguage lang;
    public boolean disabled;

    public FontFileInfo(String file, String name, int weight, String style, FontLanguage lang, boolean disabled) {
        this.file = file;
        this.name = name;
        this.weight = weight;
        this.style = style;
        this.lang = lang;
        this.disabled = disabled;
    }

    public FontFileInfo(String file, String name) {
        this(file, name, WEIGHT_NORMAL, STYLE_NORMAL, FontLanguage.Unspecified, false);
    }
}
