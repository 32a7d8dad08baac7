package com.android.providers.contacts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.Profile;

/**
 * The user's profile: the contacts schema in its own file, profile.db. Its contacts, raw contacts
 * and data take ids from Profile.MIN_ID on, so that ContactsContract.isProfileId tells them apart.
 */
public class ProfileDatabaseHelper extends ContactsDatabaseHelper {
    static final String DATABASE_NAME = "profile.db";

    private static ProfileDatabaseHelper sSingleton;

    public static synchronized ProfileDatabaseHelper getInstance(Context context) {
        if (sSingleton == null) {
            sSingleton = new ProfileDatabaseHelper(context.getApplicationContext());
        }
        return sSingleton;
    }

    ProfileDatabaseHelper(Context context) {
        super(context, DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        startIdsAtProfileMinId(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        startIdsAtProfileMinId(db);
    }

    private static void startIdsAtProfileMinId(SQLiteDatabase db) {
        for (String table : new String[] {Tables.CONTACTS, Tables.RAW_CONTACTS, Tables.DATA}) {
            db.execSQL("INSERT INTO sqlite_sequence (name, seq) VALUES (?, ?)",
                    new Object[] {table, Profile.MIN_ID});
        }
    }
}
