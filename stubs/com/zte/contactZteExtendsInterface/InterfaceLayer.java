// Stands in for the vendor's contacts extension layer (com.zte.contactZteExtendsInterface.InterfaceLayer): names the icc phonebook per subscription.
package com.zte.contactZteExtendsInterface;

import android.content.Context;
import android.net.Uri;

import com.android.miuicontacts.simcontacts.SimCommUtils;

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

    /** The phonebook of the subscription's slot, named by the icc provider's slot parameter. */
    public Uri getIccAdnUri(int subId) {
        return SimCommUtils.getAdnUri(subId);
    }

    /** The icc phonebook keeps no source record ids of its own. */
    public boolean isSupportSrecId(int subId) {
        return false;
    }
}
