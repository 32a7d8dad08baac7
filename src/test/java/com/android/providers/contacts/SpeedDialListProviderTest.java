package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The speed-dial list, through the manifest's provider at authority speeddiallist. */
@RunWith(RobolectricTestRunner.class)
public class SpeedDialListProviderTest {
    private static final Uri LIST = Uri.parse("content://speeddiallist/speeddiallist");
    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void emptyList() {
        mResolver.delete(LIST, null, null);
    }

    private Uri insert(String name, String number, int isSim) {
        ContentValues values = new ContentValues();
        values.put("displayname", name);
        values.put("phonenumber", number);
        values.put("isSim", isSim);
        return mResolver.insert(LIST, values);
    }

    private String number(Uri row) {
        try (Cursor c = mResolver.query(row, new String[] {"phonenumber"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void entryIsInsertedUpdatedQueriedByIdAndDeleted() {
        Uri row = insert("Ann", "0912345678", 0);
        ContentValues update = new ContentValues();
        update.put("phonenumber", "0287654321");

        assertEquals(1, mResolver.update(row, update, null, null));
        assertEquals("0287654321", number(row));
        assertEquals(1, mResolver.delete(row, null, null));
        assertEquals(null, number(row));
    }

    /** An update of a row URI with a selection changes the row only where both hold. */
    @Test
    public void rowUpdateWithSelectionNeedsBothTheIdAndTheSelection() {
        Uri row = insert("Ben", "0911111111", 1);
        ContentValues update = new ContentValues();
        update.put("phonenumber", "0922222222");

        assertEquals(0, mResolver.update(row, update, "isSim=?", new String[] {"0"}));
        assertEquals(1, mResolver.update(row, update, "isSim=?", new String[] {"1"}));
        assertEquals("0922222222", number(row));
    }

    @Test
    public void insertOnRowUriOrWithoutDisplayNameIsRefused() {
        Uri row = insert("Cy", "0933333333", 0);
        ContentValues named = new ContentValues();
        named.put("displayname", "Di");
        ContentValues unnamed = new ContentValues();
        unnamed.put("phonenumber", "0944444444");
        try {
            mResolver.insert(row, named);
            fail("insert into a row URI was not refused");
        } catch (SQLException expected) {
        }
        try {
            mResolver.insert(LIST, unnamed);
            fail("insert without displayname was not refused");
        } catch (SQLException expected) {
        }
        try (Cursor c = mResolver.query(LIST, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
    }
}
