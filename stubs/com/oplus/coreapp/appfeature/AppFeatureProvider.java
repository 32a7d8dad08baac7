// Stands in for the device feature app's provider at content://com.oplus.coreapp.appfeature: stores the featurename/parameters rows inserted into it, per feature table.
package com.oplus.coreapp.appfeature;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The feature table is the uri's path (DYNAMIC_SIMSLOT_1, DYNAMIC_SIMSLOT_2), the device-wide one
 * for none. Rows hold featurename and parameters; a feature is set while a row of it is there.
 */
public class AppFeatureProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE features (feature_table TEXT NOT NULL, featurename TEXT,"
                + " parameters TEXT)");
        return true;
    }

    private static String tableOf(Uri uri) {
        return TextUtils.join("/", uri.getPathSegments());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<String> args = new ArrayList<>();
        args.add(tableOf(uri));
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return mDb.query("features", projection, "feature_table = ?"
                + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")"),
                args.toArray(new String[0]), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues();
        row.put("feature_table", tableOf(uri));
        row.put("featurename", values.getAsString("featurename"));
        row.put("parameters", values.getAsString("parameters"));
        return ContentUris.withAppendedId(uri, mDb.insert("features", null, row));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("features are inserted");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("features are inserted");
    }
}
