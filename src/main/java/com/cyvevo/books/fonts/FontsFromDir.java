package com.cyvevo.books.fonts;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Adds the font files (.ttf, .otf, .ttc) found directly in a directory to the catalogue.
 */
public class FontsFromDir {
    private final FontManagerAndroid fm;

    public FontsFromDir(FontManagerAndroid fm) {
        this.fm = fm;
    }

    /**
     * A missing or unreadable directory adds nothing. Files are taken in name order, their family
     * from the predefined templates or from the font's own name.
     */
    public void loadFontDir(String dir) {
        final String[] names = new File(dir).list();
        if (names == null)
            return;
        Arrays.sort(names);
        for (String name : names) {
            final String ln = name.toLowerCase(Locale.ENGLISH);
            if (ln.endsWith(".ttf") || ln.endsWith(".otf") || ln.endsWith(".ttc"))
                fm.addFontFile(FontBaseFamily.Unspecified, name, null, dir, false);
        }
    }
}
