package com.miui.yellowpage.base.utils;

import android.net.Uri;

import miui.provider.yellowpage.YellowPageContract;

/**
 * The statistic table of the yellow-page provider, where BusinessStatistic inserts its event rows
 * ("date", "data").
 */
public final class StatisticContract {
    public static final Uri CONTENT_URI =
            Uri.withAppendedPath(YellowPageContract.AUTHORITY_URI, "statistic");
}
