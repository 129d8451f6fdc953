package net.lanlelin.ui.theme.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A drawable whose picture follows the view's state (pressed, checked, ...).
 */
public class StateListInfo extends IDrawable {
    public ArrayList<Variant> variants = new ArrayList<Variant>();

    @Override
    public List<Variant> getVariants() {
        return variants;
    }

    public static class Variant extends IDrawable.Variant {
        public ArrayList<StateInfo> states = new ArrayList<StateInfo>();
    }

    /**
     * The drawable shown when the view has all of the state flags ("pressed", "checked",
     * "enabled", "selected", "focused", "!pressed" for the opposite); no flags match any state.
     */
    public static class StateInfo {
        public List<String> flags = new ArrayList<String>();
        public IDrawable drawable;
    }
}
