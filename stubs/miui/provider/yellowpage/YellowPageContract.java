// Stand-in for the vendor's yellow-page provider contract (miui.provider.yellowpage): the yellow-page table's uri.
package miui.provider.yellowpage;

import android.net.Uri;

public final class YellowPageContract {
    public static final String AUTHORITY = "miui.yellowpage";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final class YellowPage {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "yellowpage");
    }
}
