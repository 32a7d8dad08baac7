/*
 * Shared constants: SIM card type names, codes for card or phone file import and export and their
 * end states, yellow-page mark types, and call-log type codes grouped in a nested class.
 */
package com.galdavik.util;

public class ContactsTypes {
    // SIM Card types.
    public static final String SIM = "SIM";
    public static final String RUIM = "RUIM";
    public static final String USIM = "USIM";
    public static final String CSIM = "CSIM";

    // Card/Phone file operation types.
    public static final int IMPORT_TYPE = 1;
    public static final int EXPORT_TYPE = 2;

    // Card/Phone file operation finish state.
    public static final int FINISH_TYPE = 2;
    public static final int CANCEL_TYPE = 1;
    public static final int ERROR_TYPE = 2;

    public static final int YELLO_WPAGE_TYPE_MARK_INFO_FRAUD = 3;
    public static final int YELLOW_PAGE_TYPE_MARK_INFO_CRANK = 4;

    public static final int YELLO_WPAGE_TYPE_MARK_INFO_FREQUENCY = 12;

    /**
     * Call-log type codes: plain call directions from 0, block and intercept reasons starting at
     * 20 and at 49, and two further types at 10 and 100.
     */
    public static class CallLogType {
        public static final int CALLS_TYPE_ALL = 0;
        public static final int CALLS_TYPE_INCOMING = 1;
        public static final int CALLS_TYPE_OUTGOING = 2;
        public static final int CALLS_TYPE_MISSED = 3;
        public static final int TYPE_NEW_INCOMING_REJECTED = 5;

        /**
         * The block and intercept reasons here form a contiguous run from 20 to 27.
         */
        public static final int CALLS_TYPE_BLOCK_RING_ONCE = 20;
        public static final int CALLS_TYPE_BLOCK_FIRST_CALL = 21;
        public static final int CALLS_TYPE_BLOCK_NO_NUMBER = 22;
        public static final int CALLS_TYPE_MARK_INFO_ADVERTISEMENT= 23;
        public static final int INTERCEPT_TYPE_BLACK_LIST_ATTRIBUTION = 24;
        public static final int INTERCEPT_TYPE_ALL_STRANGERS = 25;
        public static final int INTERCEPT_TYPE_ALL_CALLS = 26;
        public static final int BLACKLIST_TYPE_CALLS = 27;
        public static final int TYPE_OUTCOMING_WIFICALL = 100;
        public static final int TYPE_INCOMING_REJECTED = 10;

        /**
         * A second run of intercept reasons, from 49 to 54.
         */
        public static final int INTERCEPT_TYPE_CRIMINAL = 49;
        public static final int INTERCEPT_TYPE_MARK_NUMBER_FRAUD = 50;
        public static final int INTERCEPT_TYPE_MARK_NUMBER_HARASSMENT = 51;
        public static final int INTERCEPT_TYPE_MARK_NUMBER_ADVERTISEMENT = 52;
        public static final int INTERCEPT_TYPE_MARK_NUMBER_INTERMEDIARY= 53;
        public static final int INTERCEPT_TYPE_PENETRATED= 54;
    }
}
