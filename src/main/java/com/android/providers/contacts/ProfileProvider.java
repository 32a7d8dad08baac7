package com.android.providers.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

/**
 * The contacts provider over the profile's database, profile.db. ContactsProvider2 hands it the
 * profile's requests. Its writes hold PROFILE_LOCK, which ProfileBackupAgent holds too while it
 * copies the file.
 */
public class ProfileProvider extends ContactsProvider2 {

    public static final Object PROFILE_LOCK = new Object();

    @Override
    public boolean onCreate() {
        // ContactsProvider2.mProvider stays the contacts provider.
        ContactsProvider2 provider = mProvider;
        boolean created = super.onCreate();
        mProvider = provider;
        return created;
    }

    @Override
    protected ContactsDatabaseHelper getDatabaseHelper(final Context context) {
        return ProfileDatabaseHelper.getInstance(context);
    }

    /** Only contacts2.db is recovered, not the profile's database. */
    @Override
    protected void startRecoveryIfNeeded() {
    }

    /** An old contacts database goes into the contacts provider's database, not the profile's. */
    @Override
    protected void importLegacyContacts() {
    }

    /** The SIM overlay managers are the contacts provider's. */
    @Override
    protected void registerSimOverlayManagers() {
    }

    /** This provider serves what it is given. */
    @Override
    protected boolean isProfileRequest(Uri uri) {
        return false;
    }

    @Override
    protected Uri insertLogged(Uri uri, ContentValues values) {
        synchronized (PROFILE_LOCK) {
            return super.insertLogged(uri, values);
        }
    }

    @Override
    protected int updateLogged(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        synchronized (PROFILE_LOCK) {
            return super.updateLogged(uri, values, selection, selectionArgs);
        }
    }

    @Override
    protected int deleteLogged(Uri uri, String selection, String[] selectionArgs) {
        synchronized (PROFILE_LOCK) {
            return super.deleteLogged(uri, selection, selectionArgs);
        }
    }
}
