package net.lanlelin.ui.theme.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The config of a widget. Without a class, its type picks a built-in widget: "button", "label",
 * "menuitem", "seeker", or the groups "horizontal", "vertical", "disk", "cells", "stack", which
 * show their own widgets.
 */
public class IWidget extends GUIObject {
    public List<IWidget> widgets = new ArrayList<IWidget>();
}
