package net.lanlelin.ui.theme.model;

/**
 * The config of a dialog: its class (in the dialog package when it has no dot) and widgets.
 */
public class IDialogCfg extends ITopObjectCfg {
}
