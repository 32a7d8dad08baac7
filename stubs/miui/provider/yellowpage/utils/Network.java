// Stand-in for the vendor's network facts (miui.provider.yellowpage.utils): the type name of the active network, null when there is none.
package miui.provider.yellowpage.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class Network {
    public static String getActiveNetworkType(Context context) {
        NetworkInfo info = context.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        return info == null ? null : info.getTypeName();
    }
}
