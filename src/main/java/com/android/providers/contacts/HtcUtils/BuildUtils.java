/*
 * Build-time feature switches are fixed as constants and constant-returning methods, so callers
 * branch on them without reading any configuration.
 */
package com.android.providers.contacts.HtcUtils;

public final class BuildUtils {

    /**
     * Is this a debug build
     */
    public static final boolean isDebug() {
        // Always false, so any debug-only path guarded by this check never runs.
        return false;
    }

    /**
     * Default contact settings.
     */
    public static final class DefaultContact {

        // default FALSE
        public static final boolean DEFAULT_CONTACT_ENABLED = false;

        public static final boolean PROJECT_S0009 = false;
        /**
         * Preference key that records whether the default contacts have been set up.
         */
        public static final String PREF_KEY_INIT = "default_contact_initialized";
    }

    public static final class SocialNetwork {
        /**
         * The Facebook and Flickr checks both delegate here, so changing this one value turns both
         * on or off.
         */
        public static boolean isSocialNetworkEnabled() {
            return true;
        }

        public static boolean isFacebookEnabled() {
            return isSocialNetworkEnabled();
        }

        public static boolean isFlickrEnabled() {
            return isSocialNetworkEnabled();
        }
    }

    /**
     * OpenSense utilities.
     */
    public static final class OpenSense {
        public static boolean isOpenSenseEnabled() {
            // Always false.
            return false;
        }
    }
}
