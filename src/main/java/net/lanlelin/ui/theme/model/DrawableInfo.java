package net.lanlelin.ui.theme.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain shape: a rectangle or an oval filled with a color, with an optional stroke.
 */
public class DrawableInfo extends IDrawable {
    /** "rect" (the default) or "oval". */
    public String shape;
    public String shape_width;
    public String shape_height;
    public ArrayList<Variant> variants = new ArrayList<Variant>();

    @Override
    public List<Variant> getVariants() {
        return variants;
    }

    public static class Variant extends IDrawable.Variant {
        public String color;
        public String stroke_color;
        public String stroke_width;
        public String corner_radius;
    }
}
