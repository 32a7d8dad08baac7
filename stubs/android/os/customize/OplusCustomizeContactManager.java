// Stands in for the vendor's enterprise (device-policy) contact customisation; a device under no policy sets none.
package android.os.customize;

import android.content.Context;

public class OplusCustomizeContactManager {
    private static OplusCustomizeContactManager sInstance;

    public static synchronized OplusCustomizeContactManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new OplusCustomizeContactManager();
        }
        return sInstance;
    }

    /** The number-mask policy: 0 none, 1 numbers hidden, 2 numbers shown. */
    public int getContactNumberMaskEnable() {
        return 0;
    }

    public boolean isForbidCallLogEnable() {
        return false;
    }
}
