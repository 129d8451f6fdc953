package com.cyvevo.books.fonts;

import android.util.Xml;

import com.cyvevo.books.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Reads font lists in the format of Android's system_fonts.xml and fallback_fonts.xml:
 * familyset / family / (nameset / name)* and fileset / file, a file optionally with a lang
 * attribute; writes the fallback list in the same format.
 */
public class FontsFromXML {
    private static final String TAG = "FontsFromXML";
    public static final String FALLBACK_CONFIG = "fallback_fonts.xml";

    private final FontManagerAndroid fm;

    public FontsFromXML(FontManagerAndroid fm) {
        this.fm = fm;
    }

    /**
     * A missing or unreadable file adds nothing. Each family's generic family is the first of its
     * names that FontBaseFamily knows; a family without names is a fallback one.
     */
    public void loadFontCfg(String path, String defaultDir) {
        final File f = new File(path);
        if (!f.canRead())
            return;
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            final XmlPullParser p = Xml.newPullParser();
            p.setInput(in, null);
            FontBaseFamily fbf = FontBaseFamily.Unspecified;
            boolean named = false;
            final ArrayList<String[]> files = new ArrayList<String[]>();
            for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
                if (ev == XmlPullParser.START_TAG) {
                    if ("family".equals(p.getName())) {
                        fbf = FontBaseFamily.Unspecified;
                        named = false;
                        files.clear();
                    } else if ("name".equals(p.getName())) {
                        named = true;
                        final FontBaseFamily nf = FontBaseFamily.fromString(p.nextText().trim());
                        if (fbf == FontBaseFamily.Unspecified)
                            fbf = nf;
                    } else if ("file".equals(p.getName())) {
                        final String lang = p.getAttributeValue(null, "lang");
                        files.add(new String[] { p.nextText(), lang });
                    }
                } else if (ev == XmlPullParser.END_TAG && "family".equals(p.getName())) {
                    for (String[] file : files)
                        fm.addFontFile(named ? fbf : FontBaseFamily.Fallback, file[0], file[1], defaultDir, false);
                    files.clear();
                }
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, e, "Bad font list '%s'", path);
        } catch (IOException e) {
            Log.e(TAG, e, "Cannot read font list '%s'", path);
        } finally {
            if (in != null) try { in.close(); } catch (IOException e) { }
        }
    }

    /**
     * Writes the families to FALLBACK_CONFIG in the external resources directory, one family
     * each, its name as the only name.
     */
    public void generateConfig(FontFamilyInfo[] families) {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<familyset>\n");
        for (FontFamilyInfo ffi : families) {
            sb.append("    <family>\n        <nameset>\n            <name>").append(escape(ffi.name))
                    .append("</name>\n        </nameset>\n        <fileset>\n");
            for (FontFileInfo fi : ffi.files) {
                sb.append("            <file");
                if (fi.lang != FontLanguage.Unspecified)
                    sb.append(" lang=\"").append(fi.lang.abbr[0]).append('"');
                sb.append('>').append(escape(fi.file)).append("</file>\n");
            }
            sb.append("        </fileset>\n    </family>\n");
        }
        sb.append("</familyset>\n");
        try {
            fm.writeConfigFile(FALLBACK_CONFIG, sb.toString().getBytes("UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, e, "Cannot write font list '%s'", FALLBACK_CONFIG);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
