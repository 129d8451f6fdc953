/*
 * Groups language and script codes under one constant per script or language. fromString resolves
 * a name, ignoring case, against each constant's name and then its codes, in declaration order.
 * Null, empty or unmatched input gives Unspecified.
 */
package com.cyvevo.books.fonts;

public enum FontLanguage {
    Unspecified(""),
    Japan("ja", "jp"),
    China("zh", "zh-CN",  "zh-SP", "zh-SG", "zh-Hans"),
    Taiwan("zh-TW", "zh-HK", "zh-MO", "zh-Hant"),
    Korea("kr", "kp", "ko"),
    Arabic("ar", "ara"),
    Hebrew("he", "heb", "hbo"),
    Armenian("hy", "arm", "hye"),
    Georgian("ka", "geo", "kat"),
    Ethiopic("eth"),
    Malayalam("ml", "mal"),
    Devanagari("hi", "hin", "mr", "mar", "omr", "ne", "nep", "awa", "brx", "bho", "gju", "gbm", "kfy", "kok", "mag"),
    Tamil("ta", "tam"),
    Thai("th", "tha"),
    Bengali("bn", "ben"),
    Kannada("kn", "kan"),
    Telugi("te", "tel"),
    Khmer("km", "khm", "kxm"),
    Lao("lo", "lao", "tts"),
    Myanmar("my", "bur", "mya", "int", "tvn", "tco", "rki", "rmz"),
    Gujarati("gu", "guj"),
    Punjabi("pa", "pan", "pnb"),
    Sinhala("si", "sin"),
    Other("other"),
    Symbols("ding", "symbols", "wingdings", "emoji"),
    Fallback("fb", "fallback");
    
    public final String abbr[];
    
    FontLanguage(final String ... abbr) {
        this.abbr = abbr;
    }
    
    /**
     * The first constant in declaration order wins, and its own name is tried before its codes.
     * For example "ZH-tw" finds Taiwan through its code "zh-TW", "zh" finds China, and "other"
     * finds Other by its name.
     */
    public static FontLanguage fromString(final String name) {
        if (name == null || name.length() == 0)
            return Unspecified;
        final FontLanguage langs[] = FontLanguage.values();
        for (FontLanguage fl : langs) {
            if (fl.name().equalsIgnoreCase(name))
                return fl;
            for (String sn : fl.abbr) {
                if (sn.equalsIgnoreCase(name))
                    return fl;
            }
        }
        return Unspecified;
    }
}
