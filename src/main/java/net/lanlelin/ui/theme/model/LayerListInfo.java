package net.lanlelin.ui.theme.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Drawables drawn one over the other, each inset by optional left, top, right, bottom offsets.
 */
public class LayerListInfo extends IDrawable {
    public ArrayList<LayerInfo> layers = new ArrayList<LayerInfo>();
    public ArrayList<Variant> variants = new ArrayList<Variant>();

    @Override
    public List<Variant> getVariants() {
        return variants;
    }

    public static class LayerInfo {
        public IDrawable drawable;
        public List<String> offsets;
    }
}
