/*
 * Builds a registry of font families, keyed by family name, from JSON configs, XML font configs
 * and font directories, and writes regenerated configs back out. initialize first runs the bundled
 * fonts.json and moves whatever it registered into predefinedFontFamilies, where it serves as
 * templates. Later sources register files through addFontFile, checkFontFile and
 * makeFontFamilyInfo, which take metadata from those templates and use fontFiles so that each
 * canonical path is registered once. The predefined families must therefore be filled before any
 * other source is loaded. After loading, families whose files are all disabled are disabled, and
 * updateConfig writes the XML and JSON configs.
 */
package com.cyvevo.books.fonts;

import com.cyvevo.books.GlobalUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;

public class FontManagerAndroid {

    /**
     * Template families from the bundled config, looked up by family name and by file-name suffix.
     * They are never returned by getFontFamilies.
     */
    private final LinkedHashMap<String, FontFamilyInfo> predefinedFontFamilies = new LinkedHashMap<String, FontFamilyInfo>();
    /**
     * LinkedHashMap keeps first-registration order, so getFontFamilies returns families in the
     * order their sources were loaded.
     */
    private final LinkedHashMap<String, FontFamilyInfo> fontFamilies = new LinkedHashMap<String, FontFamilyInfo>();
    /**
     * Canonical or trimmed paths already registered. A path in this set makes checkFontFile and
     * addFontFile return null.
     */
    private final HashSet<String> fontFiles = new HashSet<String>();
    
    public FontFamilyInfo[] getFontFamilies() {
        return fontFamilies.values().toArray(new FontFamilyInfo[fontFamilies.size()]);
    }

    /**
     * Scan local fonts directories, extract fonts format and style info, group fonts by family.
     */
    public void initialize() {
        final String extDir = GlobalUtils.getExternalResourcesDir();
        final String resDir = GlobalUtils.getResourcesDir();
        // Everything is reset, so initialize can be run again to rebuild from scratch.
        predefinedFontFamilies.clear();
        fontFamilies.clear();
        fontFiles.clear();

        {
            final FontsFromJSON fcfg = new FontsFromJSON(this);
            // The bundled config is loaded with no default directory, and the loader is handed
            // this manager to register into.
            fcfg.loadFontCfg(resDir + "/fonts/fonts.json", null);
            // Moves what the bundled config registered into the templates and empties both working
            // collections. Those files then do not block later registration of the same paths, and
            // bundled families appear only if a later source matches them.
            predefinedFontFamilies.putAll(fontFamilies);
            fontFamilies.clear();
            fontFiles.clear();
        }

        final FontsFromJSON fcfg_externals = new FontsFromJSON(this);
        fcfg_externals.loadFontCfg(extDir + "/fonts.json", "/system/fonts");

        final FontsFromXML fxml = new FontsFromXML(this);
        fxml.loadFontCfg("/system/etc/system_fonts.xml", "/system/fonts");
        fxml.loadFontCfg(resDir + "/fonts/adobe_fonts.xml", resDir+"/fonts");
        fxml.loadFontCfg("/system/etc/fallback_fonts.xml", "/system/fonts");
        fxml.loadFontCfg("/vendor/etc/fallback_fonts.xml", "/system/fonts");

        final FontsFromDir fdir = new FontsFromDir(this);
        // /system/fonts is scanned directly only when the system font XML is missing. When loaders
        // register through addFontFile or checkFontFile, the first source to add a path decides
        // its family and metadata, because repeats are refused.
        if (!new File("/system/etc/system_fonts.xml").exists()) {
            fdir.loadFontDir( "/system/fonts");
        }
        fdir.loadFontDir(extDir+"/fonts");
        fdir.loadFontDir("/sdcard/fonts");
        fdir.loadFontDir("/sdcard/Fonts");
        // A family is disabled when none of its files is enabled. A family with no files at all
        // also ends up disabled, since all_disabled starts true.
        for (FontFamilyInfo ffi : fontFamilies.values()) {
            boolean all_disabled = true;
            for(FontFileInfo fi: ffi.files) {
                if (!fi.disabled) {
                    all_disabled = false;
                    break;
                }
            }
            if (all_disabled)
                ffi.disabled = true;
        }
        updateConfig();
    }

    /**
     * Returns the existing family of that name, ignoring fbf. Otherwise, when checkPredefined is
     * set and a template of that name exists, it registers a new family built from the template's
     * base family and name, keeping its disabled flag. Only when neither exists is a new family
     * created from fbf.
     */
    FontFamilyInfo makeFontFamilyInfo(FontBaseFamily fbf, String name, boolean checkPredefined) {
        FontFamilyInfo ffi = fontFamilies.get(name);
        if (ffi == null && checkPredefined) {
            ffi = predefinedFontFamilies.get(name);
            if (ffi != null) {
                boolean disabled = ffi.disabled;
                ffi = new FontFamilyInfo(ffi.fbf, name);
                ffi.disabled = disabled;
                fontFamilies.put(ffi.name, ffi);
            }
        }
        if (ffi == null) {
            ffi = new FontFamilyInfo(fbf, name);
            fontFamilies.put(ffi.name, ffi);
        }
        return ffi;
    }
    
    /**
     * Relative names are resolved against defaultDir and canonicalized. Missing, unreadable or
     * already registered files give null. With a null defaultDir, the trimmed name is only checked
     * against fontFiles. A name returned is registered in fontFiles.
     */
    String checkFontFile(final String fname, final String defaultDir) {
        String ffile = fname.trim();
        // For example, " Foo.ttf " with defaultDir "/system/fonts" becomes "/system/fonts/Foo.ttf"
        // before canonicalization, so links and dot segments collapse to one key.
        if (defaultDir != null) {
            if (!ffile.startsWith("/"))
                ffile = defaultDir + "/" + ffile;
            try {
                final File f = new File(ffile);
                if (!f.exists() || !f.canRead())
                    return null;
                ffile = f.getCanonicalPath();
            } catch (IOException e) {
                return null;
            }
        }
        if (fontFiles.add(ffile))
            return ffile;
        return null;
    }

    /**
     * Registers one font file and returns its canonical path. It returns null when the file is
     * missing, unreadable, already registered or its metadata can't be read. Unlike checkFontFile,
     * it always joins relative names with defaultDir.
     */
    String addFontFile(FontBaseFamily fbf, final String fname, final String lang_code, final String defaultDir, boolean disabled) {
        String ffile = fname.trim();
        if (!ffile.startsWith("/"))
            ffile = defaultDir + "/" + ffile;
        String cf = null;
        try {
            final File f = new File(ffile);
            if (!f.exists() || !f.canRead())
                return cf;
            cf = f.getCanonicalPath();
        } catch (IOException e) {
            return cf;
        }
        // An already registered path returns null at the end without touching any family.
        if (!fontFiles.contains(cf)) {
            // The first template file whose name is a suffix of the canonical path supplies name,
            // weight, style, language and disabled flag. For example, template
            // "Roboto-Regular.ttf" matches "/system/fonts/Roboto-Regular.ttf". On this path the
            // disabled argument is not used.
            for (FontFamilyInfo ffi : predefinedFontFamilies.values()) {
                for (FontFileInfo fv : ffi.files) {
                    if (cf.endsWith(fv.file)) {
                        FontFileInfo nfv = new FontFileInfo(cf, fv.name, fv.weight, fv.style, fv.lang, fv.disabled);
                        makeFontFamilyInfo(fbf, nfv.name, true).addFile(nfv);
                        fontFiles.add(cf);
                        return cf;
                    }
                }
            }
            // No template matched, so metadata comes from the file itself. A null result leaves
            // the path unregistered, so another source may offer it again.
            FontFileInfo fv = GlobalUtils.getFontFileInfo(cf);
            if (fv == null)
                return null;
            if (fv.lang == FontLanguage.Unspecified) {
                FontLanguage lang = FontLanguage.Unspecified;
                // The caller's code is only a first guess. Any keyword below that appears in the
                // lowercased family name replaces it, checked in this order. For example, "Noto
                // Naskh Arabic" gives Arabic, while "Noto Emoji Lao" gives Symbols because emoji
                // is tested before lao.
                if (lang_code != null && lang_code.length() > 0)
                    lang = FontLanguage.fromString(lang_code);
                final String nm = fv.name.toLowerCase(Locale.ENGLISH);
                if (nm.contains("emoji"))
                    lang = FontLanguage.Symbols;
                else if (nm.contains("symbol"))
                    lang = FontLanguage.Symbols;
                else if (nm.contains("clock"))
                    lang = FontLanguage.Symbols;
                else if (nm.contains("fallback"))
                    lang = FontLanguage.Fallback;
                else if (nm.contains("arabic"))
                    lang = FontLanguage.Arabic;
                else if (nm.contains("naskh"))
                    lang = FontLanguage.Arabic;
                else if (nm.contains("hebrew"))
                    lang = FontLanguage.Hebrew;
                else if (nm.contains("ethiop"))
                    lang = FontLanguage.Ethiopic;
                else if (nm.contains("armen"))
                    lang = FontLanguage.Armenian;
                else if (nm.contains("georg"))
                    lang = FontLanguage.Georgian;
                else if (nm.contains("japan"))
                    lang = FontLanguage.Japan;
                else if (nm.contains("motoya"))
                    lang = FontLanguage.Japan;
                else if (nm.contains("nanum"))
                    lang = FontLanguage.Korea;
                else if (nm.contains("malayalam"))
                    lang = FontLanguage.Malayalam;
                else if (nm.contains("anjali"))
                    lang = FontLanguage.Malayalam;
                else if (nm.contains("nagari"))
                    lang = FontLanguage.Devanagari;
                else if (nm.contains("tamil"))
                    lang = FontLanguage.Tamil;
                else if (nm.contains("thai"))
                    lang = FontLanguage.Thai;
                else if (nm.contains("bengali"))
                    lang = FontLanguage.Bengali;
                else if (nm.contains("kannada"))
                    lang = FontLanguage.Kannada;
                else if (nm.contains("telugu"))
                    lang = FontLanguage.Telugi;
                else if (nm.contains("khmer"))
                    lang = FontLanguage.Khmer;
                else if (nm.contains("gujarati"))
                    lang = FontLanguage.Gujarati;
                else if (nm.contains("lao"))
                    lang = FontLanguage.Lao;
                // Nothing found leaves fv.lang as Unspecified.
                if (lang != FontLanguage.Unspecified)
                    fv.lang = lang;
            }
            // The caller's disabled flag applies only to files whose metadata was read from the
            // file.
            fv.disabled = disabled;
            final FontFamilyInfo ffi = makeFontFamilyInfo(fbf, fv.name, true);
            ffi.addFile(fv);
            fontFiles.add(cf);
            return cf;
        }
        return null;
    }

    /**
     * Replaces the registry with the given families in array order. A repeated name overwrites the
     * earlier entry but keeps its first position. Templates and fontFiles are left as they are.
     */
    public void generateConfig(final FontFamilyInfo[] families) {
        fontFamilies.clear();
        for(FontFamilyInfo ffi: families)
            fontFamilies.put(ffi.name, ffi);
        updateConfig();
    }
    
    /**
     * The XML generator receives only one synthetic fallback family holding two fixed fonts, not
     * the registry. The JSON generator receives the whole current registry.
     */
    public void updateConfig() {
        final FontsFromXML fxml = new FontsFromXML(this);
        FontFamilyInfo [] fake_families = new FontFamilyInfo[] {
                new FontFamilyInfo(FontBaseFamily.Fallback, "fallback"),
        };
        fake_families[0].files.add(new FontFileInfo("/system/fonts/DroidSansFallback.ttf", "Droid Sans Fallback"));
        String res_dir = GlobalUtils.getResourcesDir();
        // Adds a trailing slash if needed, so the join below yields a single separator whether or
        // not the resources path already ends with one.
        if (res_dir.charAt(res_dir.length()-1) != '/')
            res_dir += "/";
        fake_families[0].files.add(new FontFileInfo(res_dir+"fonts/DejaVuSans.ttf", "DejaVu Sans"));
        fxml.generateConfig(fake_families);
        final FontsFromJSON fcfg = new FontsFromJSON(this);
        fcfg.generateConfig("fonts.json", getFontFamilies());
    }

    /**
     * Writes into the external resources directory under fname. Lengths are compared first, so the
     * old file is read in full only when its size matches. IOExceptions reach the caller.
     */
    void writeConfigFile(String fname, byte[] data) throws IOException {
        // Skip writing when the existing file already has the same content.
        final File dir = new File(GlobalUtils.getExternalResourcesDir());

        final File cf = new File(dir, fname);
        if (cf.exists() && cf.canRead()) {
            final RandomAccessFile raf = new RandomAccessFile(cf, "r");
            if (raf.length() == data.length) {
                byte[] old_data = new byte[(int)raf.length()];
                raf.readFully(old_data);
                raf.close();
                if (Arrays.equals(data, old_data))
                    return;
            }
            raf.close();
        }
        // Creates or truncates the file, and the finally block closes the stream even when the
        // write fails.
        final OutputStream os = new FileOutputStream(cf);
        try {
            os.write(data);
        } finally {
            os.close();
        }
    }
}
