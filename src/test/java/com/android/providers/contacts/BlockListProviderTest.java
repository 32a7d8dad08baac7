package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The block list, through the manifest's provider at authority blocklist. */
@RunWith(RobolectricTestRunner.class)
public class BlockListProviderTest {
    private static final Uri BLOCKLIST = Uri.parse("content://blocklist/blocklist");
    private final ContentResolver mResolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void emptyBlockList() {
        mResolver.delete(BLOCKLIST, null, null);
    }

    private static ContentValues values(String... keysAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return values;
    }

    @Test
    public void numbersAreInsertedQueriedByIdAndByTagAndDeleted() {
        Uri first = mResolver.insert(BLOCKLIST, values("displayname", "0912345678",
                "phoneminmatch", "2345678", "incontacts", "1"));
        Uri second = mResolver.insert(BLOCKLIST, values("displayname", "0287654321"));
        assertNotNull(first);
        assertNotNull(second);

        try (Cursor c = mResolver.query(BLOCKLIST, null, null, null, "_id")) {
            assertEquals(2, c.getCount());
        }
        try (Cursor c = mResolver.query(second, new String[] {"displayname", "numbertype"},
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("0287654321", c.getString(0));
            assertEquals(0, c.getInt(1));
            assertEquals(1, c.getCount());
        }

        mResolver.insert(Uri.parse("content://blocklist/tagname/Work"), values("tag_name", "Work"));
        try (Cursor c = mResolver.query(Uri.parse("content://blocklist/blocktag/Work"), null,
                null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Work", c.getString(c.getColumnIndexOrThrow("tag_name")));
        }

        assertEquals(1, mResolver.delete(first, null, null));
        try (Cursor c = mResolver.query(BLOCKLIST, new String[] {"_id"}, null, null, null)) {
            assertEquals(1, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals(ContentUris.parseId(second), c.getLong(0));
        }
    }

    @Test
    public void insertWithoutDisplayNameIsRefused() {
        try {
            mResolver.insert(BLOCKLIST, values("phoneminmatch", "2345678"));
            fail("a row without displayname was inserted");
        } catch (SQLException expected) {
        }
        try (Cursor c = mResolver.query(BLOCKLIST, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /** A tag name with a quote is escaped, both where it is deleted and where it is read. */
    @Test
    public void tagWithQuoteIsFoundAndDeletedByName() {
        mResolver.insert(Uri.parse("content://blocklist/tagname/Ann's"), values("tag_name", "Ann's"));
        Uri tag = Uri.parse("content://blocklist/blocktag/Ann's");
        try (Cursor c = mResolver.query(tag, null, null, null, null)) {
            assertEquals(1, c.getCount());
        }
        assertEquals(1, mResolver.delete(Uri.parse("content://blocklist/tagname/Ann's"), null, null));
        try (Cursor c = mResolver.query(tag, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
