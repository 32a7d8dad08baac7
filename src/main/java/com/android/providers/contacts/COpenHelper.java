/*
 * Acts as the process-wide contacts database helper and forwards each create, upgrade, open and
 * wipe event to a static array of custom helper adapters after the parent has handled it. On open,
 * an adapter whose stored version differs from its own version gets an upgrade call before its own
 * open call. The accounts each adapter reports are then collected into a set that the provider's
 * account listener reads.
 */
package com.android.providers.contacts;

import android.accounts.Account;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

class COpenHelper extends ContactsDatabaseHelper {
    private static COpenHelper sSingleton = null;
    /**
     * Built by the first constructor call and then shared; as built here it holds exactly one
     * adapter.
     */
    private static HtcCustomOpenHelperAdapter[] sAllowedDatabase = null;
    /**
     * Only grows: onOpen adds to it and nothing here removes entries.
     */
    private HashSet<Account> mValidAccounts = new HashSet<Account>();

    COpenHelper(Context context) {
        super(context);
        if (sAllowedDatabase == null) {
            sAllowedDatabase = new HtcCustomOpenHelperAdapter[] {
                    new HtcCustomOpenHelperAdapter(new HtcCustomOpenHelper(context))
            };
        }
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; only the first
     * caller's context is used.
     */
    public static synchronized COpenHelper getInstance(Context context) {
        if (sSingleton == null)
            sSingleton = new COpenHelper(context);

        return sSingleton;
    }

    /**
     * A null or empty name throws, and a name that matches no adapter returns null.
     */
    public HtcCustomOpenHelperAdapter getOpenHelperAdapterForName(final String name) {
        if (TextUtils.isEmpty(name)) {
            throw new IllegalArgumentException("null name is not allowed !!");
        }

        for (final HtcCustomOpenHelperAdapter adapter : sAllowedDatabase) {
            if (name.equals(adapter.getName())) {
                return adapter;
            }
        }

        return null;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);

        for (final HtcCustomOpenHelperAdapter adapter : sAllowedDatabase) {
            // The version recorded for this adapter in the database is compared with the version
            // the adapter itself declares.
            final int oldVersion = adapter.getCustomDatabaseVersion(db, adapter.getName());
            final int newVersion = adapter.getDatabaseVersion();

            final int googleVersion = db.getVersion();
            final int googleNewVersion = db.getVersion();

            if (oldVersion != newVersion) {
                adapter.onUpgrade(db, googleVersion, googleNewVersion);
            }

            adapter.onOpen(db);
        }

        for (final HtcCustomOpenHelperAdapter adapter : sAllowedDatabase) {
            // Accounts are collected only after every adapter has finished its open step.
            mValidAccounts.addAll(adapter.getValidAccounts());
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);

        for (final HtcCustomOpenHelperAdapter adapter : sAllowedDatabase) {
            adapter.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);

        for (final HtcCustomOpenHelperAdapter adapter : sAllowedDatabase) {
            adapter.onUpgrade(db, oldVersion, newVersion);
        }
    }

    public void wipeData() {
        super.wipeData();
        final SQLiteDatabase db = getWritableDatabase();

        for (final HtcCustomOpenHelperAdapter adapter : sAllowedDatabase) {
            adapter.onWipeData(db);
        }

        // Runs VACUUM after the parent and all adapters have wiped their data.
        db.execSQL("VACUUM;");
    }

    public Set<Account> getValidAccounts() {
        return mValidAccounts;
    }
}
