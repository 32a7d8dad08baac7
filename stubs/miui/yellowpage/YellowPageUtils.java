// Stand-in for the vendor's yellow-page helpers (miui.yellowpage): the antispam category of a number, read from the yellow-page app's provider (none when it is not there).
package miui.yellowpage;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class YellowPageUtils {
    public static final Uri ANTISPAM_CATEGORY_URI =
            Uri.withAppendedPath(YellowPageContract.AUTHORITY_URI, "antispam_category");

    public static AntispamCategory getAntispamNumberCategory(Context context, String number) {
        try (Cursor c = context.getContentResolver().query(ANTISPAM_CATEGORY_URI,
                new String[] {"category_name"}, "number=?", new String[] {number}, null)) {
            return c != null && c.moveToFirst() ? new AntispamCategory(c.getString(0)) : null;
        } catch (IllegalArgumentException | SecurityException e) {
            return null;
        }
    }
}
