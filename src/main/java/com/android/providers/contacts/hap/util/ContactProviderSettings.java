package com.android.providers.contacts.hap.util;

/**
 * Encapsulates the settings of the contacts provider.
 */
public interface ContactProviderSettings {

    /**
     * Logging related settings.
     */
    public interface Logging {
        /**
         * Every level is false, so all logging gated on these flags is off.
         */
        public static final boolean LOG_INFO = false;

        public static final boolean LOG_DEBUG = false;

        public static final boolean LOG_WARNING = false;

        public static final boolean LOG_ERROR = false;
    }
}
