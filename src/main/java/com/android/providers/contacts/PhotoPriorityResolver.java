package com.android.providers.contacts;

import android.content.Context;

/**
 * Ranks the photos of a contact's raw contacts for ContactAggregator. The aggregator gives each
 * raw contact a contact of its own, so there is nothing to rank yet and the resolver holds no
 * state.
 */
public class PhotoPriorityResolver {
    public PhotoPriorityResolver(Context context) {
    }
}
