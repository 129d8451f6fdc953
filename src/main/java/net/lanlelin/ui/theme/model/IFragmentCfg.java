package net.lanlelin.ui.theme.model;

/**
 * The config of a fragment: its class (in the dialog package when it has no dot) and widgets.
 */
public class IFragmentCfg extends ITopObjectCfg {
}
