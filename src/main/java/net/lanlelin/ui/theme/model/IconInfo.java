package net.lanlelin.ui.theme.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An icon: its pictures, the first one found being used, and its variants.
 */
public class IconInfo extends IDrawable {
    public ArrayList<IconImage> images = new ArrayList<IconImage>();
    public ArrayList<Variant> variants = new ArrayList<Variant>();

    /** An icon written without variants gets one plain variant, so it can be found by name. */
    @Override
    public List<Variant> getVariants() {
        if (variants.isEmpty())
            variants.add(new Variant());
        return variants;
    }
}
