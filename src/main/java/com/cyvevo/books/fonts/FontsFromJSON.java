/*
 * Maps the font catalogue of FontManagerAndroid to and from one JSON file. loadFontCfg parses the
 * text, gets one family object from fm.makeFontFamilyInfo per "families" entry, and adds to it
 * each file that fm.checkFontFile accepts. generateConfig walks the families and their files in
 * order, builds the same shape, and passes the finished bytes to fm.writeConfigFile. Both methods
 * log JSON and I/O errors instead of throwing them.
 */
package com.cyvevo.books.fonts;

import com.cyvevo.books.GlobalUtils;
import com.cyvevo.books.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;

/**
 * Reads and writes the font catalogue as JSON:
 * {"families": [{"name": ..., "base": FontBaseFamily, "disabled": bool, "files": [{"file": path,
 * "name": ..., "weight": int, "style": "normal" or "italic", "lang": FontLanguage, "disabled":
 * bool}]}]}.
 */
public class FontsFromJSON {
    private static final String TAG = "FontsFromJSON";

    private final FontManagerAndroid fm;

    public FontsFromJSON(FontManagerAndroid fm) {
        this.fm = fm;
    }

    /**
     * A missing or unreadable file adds nothing. Relative file names are resolved against
     * defaultDir and must exist there; with a null defaultDir they are kept as written.
     */
    public void loadFontCfg(String path, String defaultDir) {
        if (!new File(path).canRead())
            return;
        final String text = GlobalUtils.readFileFrom(null, path);
        if (text == null)
            return;
        try {
            // A missing "families" key, or any other required key that is absent, throws here or
            // inside the loop and ends parsing of the rest of the file with a log entry.
            final JSONArray families = new JSONObject(text).getJSONArray("families");
            for (int i = 0; i < families.length(); i++) {
                final JSONObject fam = families.getJSONObject(i);
                final String name = fam.getString("name");
                // optString gives "" for an absent "base", which fromString maps to Unspecified;
                // "base": "Arial" gives SansSerif, since it matches "arial" ignoring case.
                final FontFamilyInfo ffi = fm.makeFontFamilyInfo(FontBaseFamily.fromString(fam.optString("base")), name, false);
                // optBoolean is false when the key is absent, so this only ever sets the flag and
                // never clears it.
                if (fam.optBoolean("disabled"))
                    ffi.disabled = true;
                final JSONArray files = fam.optJSONArray("files");
                // "files" is optional: a family without it ends up with no files.
                for (int j = 0; files != null && j < files.length(); j++) {
                    final JSONObject fo = files.getJSONObject(j);
                    final String file = fm.checkFontFile(fo.getString("file"), defaultDir);
                    // A file that checkFontFile rejects is skipped alone; the rest of the family
                    // is still loaded.
                    if (file == null)
                        continue;
                    // The defaults are the family's own name, weight 400, style "normal" and not
                    // disabled.
                    ffi.addFile(new FontFileInfo(file, fo.optString("name", name),
                            fo.optInt("weight", FontFileInfo.WEIGHT_NORMAL),
                            fo.optString("style", FontFileInfo.STYLE_NORMAL),
                            FontLanguage.fromString(fo.optString("lang")),
                            fo.optBoolean("disabled")));
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e, "Bad font config '%s'", path);
        }
    }

    /**
     * Writes the families to fname in the external resources directory.
     */
    public void generateConfig(String fname, FontFamilyInfo[] families) {
        try {
            final JSONArray fams = new JSONArray();
            for (FontFamilyInfo ffi : families) {
                final JSONArray files = new JSONArray();
                for (FontFileInfo fi : ffi.files) {
                    files.put(new JSONObject()
                            .put("file", fi.file)
                            .put("name", fi.name)
                            .put("weight", fi.weight)
                            .put("style", fi.style)
                            .put("lang", fi.lang.name())
                            .put("disabled", fi.disabled));
                }
                fams.put(new JSONObject()
                        .put("name", ffi.name)
                        .put("base", ffi.fbf.name())
                        .put("disabled", ffi.disabled)
                        .put("files", files));
            }
            // The tree is built in full before writing, so a JSONException leaves no partial file;
            // toString(2) indents by two spaces.
            fm.writeConfigFile(fname, new JSONObject().put("families", fams).toString(2).getBytes("UTF-8"));
        } catch (JSONException e) {
            Log.e(TAG, e, "Cannot build font config '%s'", fname);
        } catch (IOException e) {
            Log.e(TAG, e, "Cannot write font config '%s'", fname);
        }
    }
}
