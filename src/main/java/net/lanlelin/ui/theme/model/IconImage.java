package net.lanlelin.ui.theme.model;

/**
 * One picture of an icon: an app drawable by name, or a file inside the theme's bundle.
 */
public class IconImage {
    public String rname;
    public String file;
    public transient int resid;
    public transient IconInfo parent_icon;
}
