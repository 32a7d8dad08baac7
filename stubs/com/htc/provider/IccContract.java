// Stands in for the device's vendor contract of the SIM card's phonebook (record columns).
package com.htc.provider;

public final class IccContract {
    private IccContract() {
    }

    public static final class IccPhonebook {
        /** One row per SIM record number. */
        public static final String[] RECORD_COLUMN_NAMES = {"recordNumber"};
    }
}
