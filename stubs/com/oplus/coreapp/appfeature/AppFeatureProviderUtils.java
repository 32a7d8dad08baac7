// Stands in for the vendor's app-feature provider client: it reads features from the provider at content://com.oplus.coreapp.appfeature; without that provider no feature is set.
package com.oplus.coreapp.appfeature;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class AppFeatureProviderUtils {
    private static final Uri CONTENT_URI = Uri.parse("content://com.oplus.coreapp.appfeature");

    /** The feature table of a SIM slot. */
    public enum FeatureID {
        DYNAMIC_SIMSLOT_1, DYNAMIC_SIMSLOT_2
    }

    private static Uri uriOf(FeatureID id) {
        return id == null ? CONTENT_URI : Uri.withAppendedPath(CONTENT_URI, id.name());
    }

    /** The values stored for the feature, in order; empty when there are none. */
    private static List<String> query(ContentResolver cr, FeatureID id, String featureName) {
        List<String> values = new ArrayList<>();
        try (Cursor c = cr.query(uriOf(id), new String[] {"parameters"}, "featurename=?",
                new String[] {featureName}, null)) {
            while (c != null && c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    public static boolean isFeatureSupport(ContentResolver cr, String featureName) {
        return isFeatureSupport(cr, null, featureName);
    }

    public static boolean isFeatureSupport(ContentResolver cr, FeatureID id, String featureName) {
        return !query(cr, id, featureName).isEmpty();
    }

    public static String getString(ContentResolver cr, String featureName, String defaultValue) {
        return getString(cr, null, featureName, defaultValue);
    }

    public static String getString(ContentResolver cr, FeatureID id, String featureName,
            String defaultValue) {
        List<String> values = query(cr, id, featureName);
        return values.isEmpty() || values.get(0) == null ? defaultValue : values.get(0);
    }

    public static List<String> getStringList(ContentResolver cr, String featureName) {
        return query(cr, null, featureName);
    }

    public static void registerContentObserver(ContentResolver cr, FeatureID id,
            boolean notifyForDescendants, ContentObserver observer) {
        cr.registerContentObserver(uriOf(id), notifyForDescendants, observer);
    }
}
