package com.android.providers.contacts;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The database the whole app shares. */
@RunWith(RobolectricTestRunner.class)
public class ContactsDatabaseHelperTest {

    /**
     * HtcCustomOpenHelper adds its columns to the base schema by ALTER TABLE, and its adapter only
     * logs a failure; the groups it seeds last and its speed dial table show it got through, and
     * its contacts view reads the base columns it names.
     */
    @Test
    public void openingTheDatabaseBootstrapsTheHtcSchema() {
        SQLiteDatabase db = ContactsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication())
                .getWritableDatabase();

        assertEquals(5, DatabaseUtils.queryNumEntries(db, "groups", "account_type=?",
                new String[] {HtcCustomOpenHelper.ACCOUNT_TYPE_MY_CONTACT}));
        assertEquals(8, DatabaseUtils.queryNumEntries(db, HtcCustomOpenHelper.Tables.SPEED_DIAL));
        assertEquals(1, DatabaseUtils.queryNumEntries(db, HtcCustomOpenHelper.Views.HTC_CONTACTS_ALL,
                "ext_account_Type=?", new String[] {HtcCustomOpenHelper.ACCOUNT_TYPE_MY_CONTACT}));
    }

    /** A mimetype added in a transaction that rolls back is added again when next asked for. */
    @Test
    public void mimetypeAddedInRolledBackTransactionIsAddedAgain() {
        ContactsDatabaseHelper helper =
                ContactsDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();

        db.beginTransaction();
        helper.getMimeTypeId(db, "vnd.test.cursor.item/rolled_back");
        db.endTransaction();
        long id = helper.getMimeTypeId("vnd.test.cursor.item/rolled_back");

        assertEquals(1, DatabaseUtils.queryNumEntries(db, "mimetypes", "_id=? AND mimetype=?",
                new String[] {String.valueOf(id), "vnd.test.cursor.item/rolled_back"}));
    }
}
