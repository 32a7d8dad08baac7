package com.galdavik.util;

import android.net.Uri;

/** Content uris the SIM-contact classes read. */
public class ContactsUris {
    /**
     * The SIM card's phonebook at authority "icc". The SUBID_ forms take a subscription id as
     * their last segment; ALL_SPACE_URI takes the slot.
     */
    public static class SimUris {
        public static final Uri SIM_URI = Uri.parse("content://icc/adn");
        public static final Uri SUBID_SIM_URI = Uri.parse("content://icc/adn/subId");
        public static final Uri MTK_USIM_URI = Uri.parse("content://icc/pbr");
        public static final Uri MTK_USIM_URI1 = Uri.parse("content://icc/pbr/subId");
        public static final Uri SDN_URI = Uri.parse("content://icc/sdn");
        public static final Uri SUBID_SDN_URI = Uri.parse("content://icc/sdn/subId");
        public static final Uri ALL_SPACE_URI = Uri.parse("content://icc/adnstroage");
    }
}
