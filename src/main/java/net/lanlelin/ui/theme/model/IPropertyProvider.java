package net.lanlelin.ui.theme.model;

/**
 * Answers apps properties by name: null or an empty string for names it does not know.
 */
public interface IPropertyProvider {
    IPropertyInfo getAppsPropertyInfo(String key);

    String describeAppsProperty(String key);

    String getAppsPropertyValue(String key);

    boolean setAppsPropertyValue(String key, Object value);
}
