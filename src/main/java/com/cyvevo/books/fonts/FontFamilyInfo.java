package com.cyvevo.books.fonts;

import java.util.ArrayList;

/**
 * A font family of the catalogue: its name, the generic family it stands in for and its files.
 */
public class FontFamilyInfo {
    public final FontBaseFamily fbf;
    public final String name;
    public boolean disabled;
    public final ArrayList<FontFileInfo> files = new ArrayList<FontFileInfo>();

    public FontFamilyInfo(FontBaseFamily fbf, String name) {
        this.fbf = fbf;
        this.name = name;
    }

    public void addFile(FontFileInfo fi) {
        files.add(fi);
    }
}
