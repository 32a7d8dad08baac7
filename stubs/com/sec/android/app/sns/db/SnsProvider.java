// Stand-in for the social-network apps' providers com.sec.android.app.provider.sns (friend/<sp>, friend/unused/<sp>) and com.sec.android.app.provider.snsaccount (sync_all_contacts_list/<sp>): they serve the rows written to them.
package com.sec.android.app.sns.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;

public class SnsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE friend (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " service_provider INTEGER, friend_id TEXT, first_name TEXT, last_name TEXT,"
                + " full_name TEXT, medium_photo_url TEXT, birthday TEXT, email_address TEXT,"
                + " phone_type TEXT, phone_number TEXT, company TEXT, city TEXT, jobtitle TEXT,"
                + " small_photo_url TEXT, display_name TEXT, phone_count INTEGER DEFAULT 0,"
                + " email_count INTEGER DEFAULT 0, use_contact INTEGER, used INTEGER)");
        mDb.execSQL("CREATE TABLE sync_all_contacts_list (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " sp TEXT, sync INTEGER DEFAULT 0)");
        return true;
    }

    /** A table with the where-clause and arguments of a request. */
    private static final class Target {
        String table;
        String where;
        String[] args;
    }

    /**
     * The table and where-clause of the uri: friend/<sp> the friends of the network sp,
     * friend/unused/<sp> those not linked to a contact yet, sync_all_contacts_list/<sp> its row.
     */
    private static Target target(Uri uri, String selection, String[] selectionArgs) {
        List<String> path = uri.getPathSegments();
        Target t = new Target();
        t.table = path.get(0);
        String where = null;
        String arg = null;
        if ("friend".equals(t.table) && path.size() == 3 && "unused".equals(path.get(1))) {
            where = "service_provider=? AND used IS NULL";
            arg = path.get(2);
        } else if ("friend".equals(t.table) && path.size() == 2) {
            where = "service_provider=?";
            arg = path.get(1);
        } else if ("sync_all_contacts_list".equals(t.table) && path.size() == 2) {
            where = "sp=?";
            arg = path.get(1);
        } else if (!"friend".equals(t.table) && !"sync_all_contacts_list".equals(t.table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        t.where = DatabaseUtils.concatenateWhere(where, selection);
        t.args = arg == null ? selectionArgs : selectionArgs == null ? new String[] {arg}
                : DatabaseUtils.appendSelectionArgs(new String[] {arg}, selectionArgs);
        return t;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Target t = target(uri, selection, selectionArgs);
        return mDb.query(t.table, projection, t.where, t.args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri,
                mDb.insert(target(uri, null, null).table, null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs);
        return mDb.update(t.table, values, t.where, t.args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, selection, selectionArgs);
        return mDb.delete(t.table, t.where, t.args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
