package net.lanlelin.ui.theme.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A named theme drawable. Its "type" tells the kind: "shape" (the default), "icon", "selector" or
 * "layers". Each variant is chosen by its flags; a variant with an "rname" replaces the app
 * drawable of that name.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", defaultImpl = DrawableInfo.class)
@JsonSubTypes({
    @JsonSubTypes.Type(value = DrawableInfo.class, name = "shape"),
    @JsonSubTypes.Type(value = IconInfo.class, name = "icon"),
    @JsonSubTypes.Type(value = StateListInfo.class, name = "selector"),
    @JsonSubTypes.Type(value = LayerListInfo.class, name = "layers")
})
public abstract class IDrawable {
    public String name;
    /** Shadow as dx, dy, radius and an optional color. */
    public List<String> shadow;

    public abstract List<? extends Variant> getVariants();

    public static class Variant {
        public List<String> flags = new ArrayList<String>();
        public String rname;
        public transient IDrawable parent;
        public transient int resid;

        public IDrawable getParent() {
            return parent;
        }
    }
}
