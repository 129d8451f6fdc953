package net.lanlelin.ui.theme.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named view style, such as a text style, chosen by its variant's flags.
 */
public class IView {
    public String name;
    public ArrayList<Variant> variants = new ArrayList<Variant>();

    public List<Variant> getVariants() {
        return variants;
    }

    public static class Variant {
        public List<String> flags = new ArrayList<String>();
        public String text_color;
        public String text_size;
        /** "normal", "bold", "italic" or "bold|italic". */
        public String text_style;
        public String background;
        public transient IView parent;
    }
}
