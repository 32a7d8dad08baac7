// Stand-in for the social-network service's database contract: its friend lists at content://com.sec.android.app.provider.sns/friend (served by SnsProvider).
package com.sec.android.app.sns.db;

import android.net.Uri;

public class SnsDB {
    public static final String AUTHORITY = "com.sec.android.app.provider.sns";

    public static class Friend {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/friend");
    }
}
