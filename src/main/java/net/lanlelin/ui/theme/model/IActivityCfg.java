package net.lanlelin.ui.theme.model;

/**
 * The config of an activity: the dialogs and fragments it can show.
 */
public class IActivityCfg extends ITopObjectCfg {
}
