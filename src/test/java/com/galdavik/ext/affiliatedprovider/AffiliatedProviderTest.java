package com.galdavik.ext.affiliatedprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.android.providers.contacts.ContactsProviderApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AffiliatedProviderTest {

    @Test
    public void callsAndDateComeBackFromTheManifestProvider() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof ContactsProviderApp);
        SQLiteDatabase db = AffiliatedDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("date", 20261217L);
        values.put("times_contacted", 3);
        values.put("raw_contact_id", 42);
        db.insert("aff_calls", null, values);
        ContentValues date = new ContentValues();
        date.put("last_update_date", 20261216L);
        db.update("update_date", date, null, null);

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        try (Cursor calls = resolver.query(AffiliatedProvider.CALLS_URI, null, null, null, null)) {
            assertEquals(1, calls.getCount());
            calls.moveToFirst();
            assertEquals(20261217L, calls.getLong(0));
            assertEquals(3, calls.getInt(1));
            assertEquals(42, calls.getInt(2));
        }
        try (Cursor last = resolver.query(
                Uri.parse("content://com.android.contacts.affiliatedprovider/date"), null, null, null, null)) {
            assertEquals(1, last.getCount());
            last.moveToFirst();
            assertEquals(20261216L, last.getLong(0));
        }
        assertNull(resolver.query(Uri.parse("content://com.android.contacts.affiliatedprovider/other"),
                null, null, null, null));
    }
}
