/*
 * Copies SIM contact records into the contacts provider and into a SIM mirror table. importAllSim
 * hands an account, resolver and SIM cursor to ImportHelper, whose start passes the work to
 * ImportUtils and then drops its references. insertIccIntoContactsDb rebuilds every SIM-account
 * raw contact from a cursor. Each row becomes one raw-contact insert plus name, phone and email
 * data inserts, and these are applied in batches through batchInsertIccIntoContactsDB.
 * insertIccIntoSimDb writes each cursor row into sim_db.simContacts with bound arguments, while
 * buildSimInsertStatement returns the same insert as literal SQL text.
 */
package com.android.providers.contacts.HtcUtils;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.htc.util.contacts.ImportUtils;

import java.util.ArrayList;

public class ImportSimUtils {
    static private final String TAG = "ImportSimUtils";
    static private final boolean DEBUG = false;
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google.GAIA";
    private static final String GOOGLE_MY_CONTACTS_GROUP = "System Group: My Contacts";

    /**
     * Holds the state for one import. The account and resolver are cleared after start, so each
     * instance serves a single start call. The SIM cursor is kept but never closed here, which
     * leaves closing it to the caller.
     */
    public static class ImportHelper { 
        private Account mAccount;
        private ContentResolver mResolver;
        private Cursor mSimCursor;

        public ImportHelper(Account account, ContentResolver resolver,
                Cursor simCursor) {
            mAccount = account;
            mResolver = resolver;
            mSimCursor = simCursor;
        }

        /**
         * Drops the account and resolver once the import returns. getGoogleGroupIdString queries
         * through mResolver, so it has to run before start.
         */
        private void onFinish() {
            mAccount = null;
            mResolver = null;
        }

        /**
         * Returns whatever count ImportUtils.importSimIntoContactDb reports. onFinish runs only
         * when that call returns normally, so an exception leaves the fields set.
         */
        public int start() {
            int count = ImportUtils.importSimIntoContactDb(
                    mSimCursor, mResolver, mAccount);
            onFinish();
            return count;
        }

        /**
         * Looks up the source id of the group titled GOOGLE_MY_CONTACTS_GROUP, but only when
         * account.type equals ACCOUNT_TYPE_GOOGLE. Any other type, a null cursor or no matching
         * group yields null. The account must be non-null because its type is read first. The
         * query matches on title alone, and when several groups match, the first row the cursor
         * returns is used.
         */
        private String getGoogleGroupIdString(Account account) {
            Cursor tmpCursor = null;
            String groupString = null;
            if (ACCOUNT_TYPE_GOOGLE.equals(account.type)) {
                try {
                    tmpCursor = mResolver.query(Groups.CONTENT_URI,
                            new String[] {
                                Groups.SOURCE_ID
                            }, Groups.TITLE + "=?", new String[] {
                                GOOGLE_MY_CONTACTS_GROUP
                            }, null);
                    if (tmpCursor != null && tmpCursor.moveToFirst()) {
                        groupString = tmpCursor.getString(0);
                    }
                } finally {
                    if (tmpCursor != null) {
                        tmpCursor.close();
                    }
                }
            }
            return groupString;
        }
    }
    
    /**
     * Import all sim contacts to the given account.
     * @param account -- target account
     * @param resolver -- contentresolver used to do db operation
     * @param simCursor -- sim cursor to read sim contacts info
     * @return -- number of imported contacts
     */
    public static int importAllSim(Account account, ContentResolver resolver,
            Cursor simCursor) {
        // A null account returns 0 before any cursor or resolver work, so nothing is imported.
        if (account == null) {
            return 0;
        } else {
            ImportHelper importHelper = new ImportHelper(account, resolver,
                    simCursor);
            int count = importHelper.start();
            return count;
        }
    }
    /**
     * insertIccIntoContactsDb writes these on each raw contact it creates, and it deletes by the
     * type alone before re-inserting. Changing the type would therefore leave raw contacts from
     * earlier runs in place.
     */
    private static final String ACCOUNT_TYPE_SIM = "com.anddroid.contacts.sim";
    private static final String ACCOUNT_NAME_SIM = "SIM";
    
    /**
     * Applies the whole list under the contacts authority in one applyBatch call. A null resolver,
     * a null list or an empty list does nothing. RemoteException and OperationApplicationException
     * are logged and swallowed, so the caller never learns that a batch failed and goes on to the
     * next one.
     */
    private static void batchInsertIccIntoContactsDB(ContentResolver resolver,
            ArrayList<ContentProviderOperation> operationList) {
        if (resolver == null || operationList == null) {
            return;
        }
        int simOperationSize = operationList.size();

        if (simOperationSize > 0) {
            try {
                resolver.applyBatch(ContactsContract.AUTHORITY, operationList);
            } catch (RemoteException exc) {
                Log.e(TAG, String.format("%s: %s", exc.toString(), exc.getMessage()));
            } catch (OperationApplicationException exc) {
                Log.e(TAG, String.format("%s: %s", exc.toString(), exc.getMessage()));
            }
        }
    }
    
    /**
     * Replaces all SIM-account raw contacts with one raw contact per cursor row. Existing SIM raw
     * contacts are deleted only when the cursor has rows, so an empty cursor leaves them in place.
     * Each row yields a raw contact with SOURCE_ID set to recordNumber and aggregation disabled.
     * Data rows are added for each non-empty column: a name, a mobile phone marked primary, and a
     * mobile email. No count is returned.
     */
    public static void insertIccIntoContactsDb(SQLiteDatabase db, Cursor c, ContentResolver resolver, ArrayList<String> cachedBlockedList) {
        int num = c.getCount();
        if (num > 0) {
            /* Delete all SIM raw contacts before insert */
            resolver.delete(RawContacts.CONTENT_URI, RawContacts.ACCOUNT_TYPE + " = ?", new String[] { ACCOUNT_TYPE_SIM });
            /* Insert SIM contacts to contacts.db begin */
            if (c.moveToFirst()) {
                // insertPosition is the index, within the current operationList, of the latest
                // raw-contact insert. Data inserts back-reference it so they receive that raw
                // contact's new id. Starting at -1 makes the first increment land on 0.
                int insertPosition = -1;
                String dispName;
                ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
                do {

                    // The size check runs before a row's operations are added. This keeps each
                    // contact's raw insert and its data inserts in the same batch, which
                    // back-references need, so a batch can reach 23 operations (19 plus 4). After
                    // a flush, insertPosition resets to -1 because back-reference indexes count
                    // from the start of each batch. Whatever remains after the loop is flushed in
                    // one last batch.
                    if (operationList != null && operationList.size() >= 20) {
                        batchInsertIccIntoContactsDB(resolver, operationList);
                        insertPosition = -1;
                        operationList.clear();
                        try {
                            // Pauses 200 ms between batches. An interruption is logged and the
                            // import carries on.
                            Thread.sleep(200);
                        } catch (InterruptedException exc) {
                            Log.d(TAG, "insertIccIntoContactsDb", exc);
                        }
                    }
                    int index = 0;

                    String recordNumber = c.getString(c.getColumnIndex("recordNumber"));
                    String sendToVoicemail = "0";
                    // Membership is exact string equality on recordNumber, and a null list marks
                    // no contact.
                    if (cachedBlockedList != null && cachedBlockedList.contains(recordNumber)) {
                        sendToVoicemail = "1";
                    }

                    // new raw contact
                    operationList.add(ContentProviderOperation
                            .newInsert(RawContacts.CONTENT_URI)
                            .withValue(RawContacts.ACCOUNT_NAME,
                                    ACCOUNT_NAME_SIM)
                            .withValue(RawContacts.ACCOUNT_TYPE,
                                    ACCOUNT_TYPE_SIM)
                            .withValue(RawContacts.SOURCE_ID, recordNumber)
                            .withValue(RawContacts.SEND_TO_VOICEMAIL,
                                    sendToVoicemail)
                            .withValue(RawContacts.VERSION, 1)
                            .withValue(RawContacts.DIRTY, 0)
                            .withValue(RawContacts.DELETED, 0)
                            .withValue(
                                    RawContacts.AGGREGATION_MODE,
                                    RawContacts.AGGREGATION_MODE_DISABLED)
                            .withValue(RawContacts.SYNC1, null)
                            .withValue(RawContacts.SYNC2, null)
                            .withValue(RawContacts.SYNC3, null)
                            .withValue(RawContacts.SYNC4, null).build());
                    // Now points at the raw insert just added, which this row's data inserts refer
                    // back to.
                    insertPosition++;
                    
                    // new displayname
                    dispName = c.getString(c
                            .getColumnIndex("name"));
                    if (!TextUtils.isEmpty(dispName)) {
                        operationList
                                .add(ContentProviderOperation
                                        .newInsert(Data.CONTENT_URI)
                                        .withValueBackReference(
                                                StructuredName.RAW_CONTACT_ID,
                                                insertPosition)
                                        .withValue(
                                                ContactsContract.Data.MIMETYPE,
                                                StructuredName.CONTENT_ITEM_TYPE)
                                        .withValue(
                                                StructuredName.DISPLAY_NAME,
                                                dispName).build());
                        index++;
                    }
                    
                    // new phone number
                    String number = c
                            .getString(c.getColumnIndex("number"));
                    if (!TextUtils.isEmpty(number)) {
                        operationList.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                            .withValueBackReference(Phone.RAW_CONTACT_ID, insertPosition)
                            .withValue(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE)
                            .withValue(Phone.TYPE, Phone.TYPE_MOBILE)
                            .withValue(Phone.NUMBER, number)
                            .withValue(Phone.IS_PRIMARY, 1)
                            .build());
                        index++;
                    }

                    // new email
                    String email = c
                            .getString(c.getColumnIndex("emails"));
                    if (!TextUtils.isEmpty(email)) {
                        operationList.add(ContentProviderOperation
                                .newInsert(ContactsContract.Data.CONTENT_URI)
                                .withValueBackReference(
                                        ContactsContract.Data.RAW_CONTACT_ID,
                                        insertPosition)
                                .withValue(
                                        ContactsContract.Data.MIMETYPE,
                                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                                .withValue(
                                        ContactsContract.CommonDataKinds.Email.TYPE,
                                        ContactsContract.CommonDataKinds.Email.TYPE_MOBILE)
                                .withValue(
                                        ContactsContract.CommonDataKinds.Email.DATA,
                                        email).build());
                        index++;
                    }

                    // Skips past this contact's data inserts so the next increment lands on the
                    // next raw insert. Example: row one adds a name and a number, so its raw
                    // insert is at 0, its data at 1 and 2, index is 2 and insertPosition becomes
                    // 2. Row two's raw insert then goes to 3, and its increment makes
                    // insertPosition 3.
                    insertPosition += index;

                } while (c.moveToNext());
                /* Insert SIM contacts to contacts.db end */

                /* operation list insert end */
                batchInsertIccIntoContactsDB(resolver, operationList);
            }
        }
    }
    
    /**
     * Appends every cursor row to simContacts in the database attached as sim_db, without deleting
     * earlier rows. pureNumber and pureNumber1 are the two numbers passed through
     * PhoneNumberUtils.stripSeparators. Values are bound as arguments, so quotes inside names need
     * no escaping.
     */
    public static void insertIccIntoSimDb(SQLiteDatabase db, Cursor c) {
                int num = c.getCount();       
                
                c.moveToFirst();
                // Column indexes are resolved once before the loop; only the name index is looked
                // up again for each row.
                int numberColumn = c.getColumnIndex("number");
                int hiddenColumn = c.getColumnIndex("hidden");
                int recordNumberColumn = c.getColumnIndex("recordNumber");
                int number1Column = c.getColumnIndex("number1");
                int emailColumn = c.getColumnIndex("emails");
                // Runs getCount times and ignores the result of moveToNext. With zero rows the
                // body never runs, even though moveToFirst failed.
                for(int i=1;i<=num;i++){                      
                    String name = c.getString(c.getColumnIndex("name"));
                    String number = c.getString(numberColumn);
                    String hidden = c.getString(hiddenColumn);
                    String record = c.getString(recordNumberColumn);
                    String number1 = c.getString(number1Column);
                    String email = c.getString(emailColumn);
                    
                    String pureNumber = PhoneNumberUtils.stripSeparators(number);
                    String pureNumber1 = PhoneNumberUtils.stripSeparators(number1);
                    db.execSQL("INSERT INTO sim_db.simContacts (name, number, pureNumber, hidden, recordNumber, number1, pureNumber1, email) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[] { name, number, pureNumber, hidden, record, number1, pureNumber1, email });
                    c.moveToNext();
                }                
    }
    /**
     * Builds the same insert as insertIccIntoSimDb but as literal SQL. Each argument is pasted
     * as-is between single quotes with no escaping, and a null argument becomes the text null. The
     * parameter order differs from the column order (pureNumber follows email in the signature but
     * is third among the columns), so callers must match arguments by name.
     */
    public static final String buildSimInsertStatement(String name, String number, String hidden, String record, String number1, String email, String pureNumber, String pureNumber1){
        return "INSERT INTO sim_db.simContacts (name, number, pureNumber, hidden, recordNumber, number1, pureNumber1, email) VALUES ('"
        + name + "' ,'" + number + "' ,'" + pureNumber + "' ,'" + hidden
        + "' ,'" + record + "' ,'" + number1 + "' ,'" + pureNumber1 + "' ,'"
        + email + "')";
    }
}
