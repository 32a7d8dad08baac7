/*
 * Lazily creates one shared ContactAggregator and one shared NotifyDialerScheduler, kept in static
 * fields for the life of the process; getContactAggregatorInstance only returns an aggregator
 * after getContactAggregator has built one.
 */
package com.android.providers.contacts;

import android.content.Context;

public class HtcContactAggregatorManager {
    private static ContactAggregator mAggregatorInstance = null;
    private static NotifyDialerScheduler mContactNotifyScheduler = null;

    private HtcContactAggregatorManager() {
    }

    public static ContactAggregator getContactAggregator(
            ContactsProvider2 contactsProvider,
            ContactsDatabaseHelper contactsDatabaseHelper,
            PhotoPriorityResolver photoPriorityResolver) {
        // Arguments are checked on every call, even after the aggregator exists.
        if (contactsProvider == null || contactsDatabaseHelper == null || photoPriorityResolver == null) {
            throw new IllegalArgumentException("Parameter cannot be null!");
        }

        // Only the first successful call's arguments are used; later calls get that same
        // aggregator.
        if (mAggregatorInstance == null) {
            mAggregatorInstance = new ContactAggregator(contactsProvider, contactsDatabaseHelper, photoPriorityResolver);
        }
        return mAggregatorInstance;
    }

    /** The aggregator built by getContactAggregator, or null while none has been built. */
    public static ContactAggregator getContactAggregatorInstance() {
        return mAggregatorInstance;
    }

    public static NotifyDialerScheduler getNotifyDialerScheduler(Context context) {
        // Only the first call's context is kept; later contexts are ignored.
        if (mContactNotifyScheduler == null) {
            mContactNotifyScheduler = new NotifyDialerScheduler(context);
        }
        return mContactNotifyScheduler;
    }
}
