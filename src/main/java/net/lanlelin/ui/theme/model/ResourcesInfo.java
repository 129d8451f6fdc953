package net.lanlelin.ui.theme.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The resources a theme defines: colors, drawables, view styles and translated texts.
 */
public class ResourcesInfo {
    private static final Pattern DIMENSION = Pattern.compile("-?\\d+(\\.\\d+)?(px|dp|dip|sp|pt|mm|in)?");
    private static final Pattern SIZE_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    public ArrayList<ColorInfo> colors = new ArrayList<ColorInfo>();
    public ArrayList<IDrawable> drawables = new ArrayList<IDrawable>();
    public ArrayList<IView> views = new ArrayList<IView>();
    public ArrayList<TextInfo> texts = new ArrayList<TextInfo>();

    /**
     * A sorted copy of the flags, interned; null gives an empty list.
     */
    protected static List<String> sortFlags(List<String> flags) {
        List<String> ret = new ArrayList<String>();
        if (flags != null) {
            for (String f : flags) {
                if (f != null && f.trim().length() > 0)
                    ret.add(f.trim().intern());
            }
        }
        Collections.sort(ret);
        return ret;
    }

    /**
     * The trimmed dimension ("12dp", "1.5sp", "3px", a plain number of pixels, or the name of a
     * theme size such as "szIc"); null when the value is null or not a dimension. A negative
     * value passes only when negative is true.
     */
    protected static String checkDimension(String dim, boolean negative) {
        if (dim == null)
            return null;
        String d = dim.trim();
        if (DIMENSION.matcher(d).matches())
            return !negative && d.startsWith("-") ? null : d;
        if (SIZE_NAME.matcher(d).matches())
            return d;
        return null;
    }
}
