// Stand-in for the vendor's yellow-page provider contract (miui.provider.yellowpage): the yellow-page table's uri.
package miui.provider.yellowpage;

import android.net.Uri;

public final class YellowPageContract {
    /** The yellow-page app's provider, whose T9 rows miui.yellowpage.YellowPageContract names. */
    public static final Uri AUTHORITY_URI = miui.yellowpage.YellowPageContract.AUTHORITY_URI;

    public static final class YellowPage {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "yellowpage");
    }
}
