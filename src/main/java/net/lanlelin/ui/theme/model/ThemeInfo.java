package net.lanlelin.ui.theme.model;

import java.util.ArrayList;

/**
 * The root of a theme file: its resources and the configs of the activities it styles.
 */
public class ThemeInfo extends ResourcesInfo {
    public String name;
    public ArrayList<IActivityCfg> activities = new ArrayList<IActivityCfg>();

    /**
     * The activity config with this name, or null.
     */
    public IActivityCfg getActivityCfg(String name) {
        for (IActivityCfg cfg : activities) {
            if (name.equals(cfg.name) || name.equals(cfg.obj_name))
                return cfg;
        }
        return null;
    }
}
