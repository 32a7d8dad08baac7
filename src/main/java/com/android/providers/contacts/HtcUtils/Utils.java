package com.android.providers.contacts.HtcUtils;

import java.util.Random;

public class Utils {
    private Utils() {
    }

    public static String getRandomSourceId() {
        Random r = new Random(System.currentTimeMillis());
        long sourceId = r.nextLong();
        return Long.toHexString(sourceId);
    }
}
