package com.cyvevo.books.dataholder;

/**
 * Strings shared between processes, and analytics sent from the data holder process.
 */
interface IDataHolderService {
    void putString(String key, String val);
    String getString(String key);
    void removeString(String key);
    void sendGoogleAnaliticsEvent(String category, String action, String label);
    void sendGoogleAnaliticsEvVal(String category, String action, String label, long value);
    void sendGoogleAnaliticsTiming(String category, String name, String label, long intervalInMilliseconds);
}
