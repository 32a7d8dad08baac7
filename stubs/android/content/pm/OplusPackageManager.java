// Stands in for the vendor's package manager extension; a plain device has no super firewall to close.
package android.content.pm;

import android.content.Context;

public class OplusPackageManager {
    public OplusPackageManager(Context context) {
    }

    public boolean isClosedSuperFirewall() {
        return false;
    }
}
