// Stand-in for the vendor's yellow-page app contract (miui.yellowpage): the uri of its T9 lookup rows.
package miui.yellowpage;

import android.net.Uri;

public final class YellowPageContract {
    public static final String AUTHORITY = "miui.yellowpage";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    public static final class T9Lookup {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "t9_lookup");
    }
}
