// Stands in for the vendor's contacts extension layer (com.zte.contactZteExtendsInterface.InterfaceLayer): names the icc phonebook per subscription.
package com.zte.contactZteExtendsInterface;

import android.content.Context;
import android.net.Uri;

public class InterfaceLayer {
    private static InterfaceLayer sInstance;

    private InterfaceLayer() {
    }

    public static synchronized InterfaceLayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InterfaceLayer();
        }
        return sInstance;
    }

    /** The authority of the SIM phonebook; one provider serves every subscription. */
    public String getIccAdnAuthority(int subId) {
        return "icc";
    }

    /**
     * The phonebook of the subscription: adn for the first card, adn_sub2 for the second. A
     * subscription the device lacks gets a path the icc phonebook does not serve, so its writes fail.
     */
    public Uri getIccAdnUri(int subId) {
        return Uri.parse("content://icc/" + (subId == 0 ? "adn" : subId == 1 ? "adn_sub2"
                : "no_card_" + subId));
    }

    /** The icc phonebook answers an insert with the record's id, by which it is later found. */
    public boolean isSupportSrecId(int subId) {
        return true;
    }
}
