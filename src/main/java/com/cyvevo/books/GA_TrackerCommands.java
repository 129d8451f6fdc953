/*
 * Sends analytics events and timings whose labels are built from GA_TrackerName paths. The mode
 * flag set by initializeGa decides the route: in data-holder mode the analytics instance is
 * created, and otherwise each event or timing is forwarded to the data-holder connector, or
 * dropped when no connector exists. Before initializeGa is called the flag is false, so calls take
 * the connector route.
 */
package com.cyvevo.books;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.cyvevo.books.dataholder.DataHolderConnector;

public class GA_TrackerCommands {

    /**
     * Shared static state written only by initializeGa and read on every send.
     */
    private static boolean is_data_holder;

    public static void initializeGa(boolean boolIsDataHolder) {
        is_data_holder = boolIsDataHolder;
        if(is_data_holder) {
            GoogleAnalytics.getInstance(GlobalUtils.getApplication());
        }
    }
    
    public static void buttonPress(GA_TrackerName tracker_name) {
        event("user interaction", "button press", tracker_name.getName(), null);
    }

    public static void selectItem(GA_TrackerName tracker_name, String additional_value, Long value) {
        // A label such as "Library/SelectedTab" becomes "Library/SelectedTab/Favorites" when
        // additional_value is "Favorites", and stays bare when additional_value is null.
        String suffix = (additional_value != null)? "/" + additional_value : "";
        event("user interaction", "select item", tracker_name.getName() + suffix, value);
    }
    
    public static void saveUserEntry(GA_TrackerName tracker_name, String entry) {
        // String concatenation turns a null entry into the text "null" in the label.
        event("user interaction", "value entry", tracker_name.getName() + "/" + entry, null);
    }
    
    public static void applicationEvent(GA_TrackerName tracker_name, String action, Long value) {
        event("application event", "occurrence of event", tracker_name.getName() + "/" + action, value);
    }

    public static void event(String category, String action, String label, Long value) {
        if(is_data_holder) {
            GlobalUtils.getApplication();
        }
		else {
            // The connector may be null, and in that case the event is silently discarded.
            DataHolderConnector dhConnector = GlobalUtils.getDataHolderConnector();
            if(dhConnector != null)
                dhConnector.sendGoogleAnaliticsEvent(category, action, label, value);
        }
    }

    public static void applicationTiming(GA_TrackerName tracker_name, String variable, long value) {
        timing("application response", tracker_name.getName(), variable, value);
    }

    public static void timing(String category, String name, String label, long value) {
        if(is_data_holder) {
            GlobalUtils.getApplication();
        }
        else {
            DataHolderConnector dhConnector = GlobalUtils.getDataHolderConnector();
            if(dhConnector != null)
                dhConnector.sendGoogleAnaliticsTiming(category, name, label, value);
        }
    }
}
