package com.cyvevo.bookland;

public class ConstantsOST {


    public static final String PREFERENCES_NAME = "bookland_store_prefferences";
    public static final String[] SUPPORTED_FILE_FORMATS = {"fb2", "txt", "epub", "pdf", "djvu"};

    public static final String DEFAULT_CONTENT_LANGUAGE_ISO = "eng";
    public static final boolean DEBUG = false;
    public static final boolean LOGGING = true;

    public static final double MINIMUM_EUR_AMOUNT = 0.40;
    public static final double MINIMUM_USD_AMOUNT = 0.50;
    public static final double MINIMUM_UAH_AMOUNT = 5;
    public static final double MINIMUM_RUB_AMOUNT = 20;

    /**
     * Number of books shown in standard list without pagination
     */
    public static final int BOOKS_PACK_SIZE = 50;

    /**
     * Maximum number of outside selected books
     */
    public static final int MAX_BOOKS_IN_LIST = 1000;

    /**
     * Delay of verification payment status
     */
    public static final int PAYMENT_CHECK_INTERVAL_TIME_S = 5;

    /**
     * Time of verification payment status
     */
    public static final int PAYMENT_CHECK_TIME_S = 60 * 5;

    /**
     * 14 sec for 3DSecure authorization. Delay before checking status of payment.
     */
    public static final int AUTH_3DS_CHECK_TIME_MS = 14000;
    
    
    public static final int CONNECTION_TIMEOUT = 40000;
    public static final int RESPONSE_TIMEOUT = 40000;

}
