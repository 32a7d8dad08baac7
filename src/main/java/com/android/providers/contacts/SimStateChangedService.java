/*
 * Mirrors SIM and USIM phonebook entries into the contacts provider as sync-adapter raw contacts,
 * keyed by slot in data_set. onHandleIntent sends "clear" requests to deleteSimContacts. It sends
 * "sync" requests to deleteSimContacts and then syncSimContacts, so a resync replaces the stored
 * rows rather than adding to them. syncSimContacts reads the card's phonebook URI and passes each
 * row to importContact. importContact queues a raw-contact insert plus its data rows in a shared
 * BatchOperation, which is flushed in chunks.
 */
package com.android.providers.contacts;

import android.app.IntentService;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import miui.msim.provider.MsimExtraContacts;
import miui.msim.provider.MsimExtraContacts.USimAccount;
import miui.msim.util.SimCardUtils;
import miui.msim.util.SimCardUtils.SimUri;
import miui.provider.BatchOperation;
import miui.telephony.PhoneNumberUtils;

public class SimStateChangedService extends IntentService {
    private static final String usimAccountName = MsimExtraContacts.USimAccount.NAME;
    private String[] simAccountArgs;
    private String[] usimAccountArgs;
    private final Context mContext;
    private SQLiteDatabase mSqlDb;
    private ContactsDatabaseHelper mTranslateDbHelper;

    public SimStateChangedService() {
        super("SimStateChangedService");
        // Each pair is ordered name, then type, to match the "account_name = ? AND account_type =
        // ?" selection in deleteSimContacts.
        this.simAccountArgs = new String[]{"SIM", "com.android.contacts.sim"};
        this.usimAccountArgs = new String[]{usimAccountName, "com.android.contacts.usim"};
        this.mContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.mTranslateDbHelper = ContactsDatabaseHelper.getInstance(this.mContext);
        this.mSqlDb = this.mTranslateDbHelper.getWritableDatabase();
    }

    private void deleteSimContacts(int simSlot) {
        long coast = System.currentTimeMillis();
        // -1 means no slot was given. That case removes every row of both account pairs. A real
        // slot removes only rows whose data_set equals it, which is where importContact stores the
        // slot.
        if (simSlot != -1) {
            String selection = "account_name = 'SIM' AND (account_type = 'com.android.contacts.sim' OR account_type = 'com.android.contacts.usim') AND data_set = " + simSlot;
            // The caller_is_syncadapter flag makes the contacts provider delete the raw contacts
            // outright instead of only marking them deleted.
            this.mContext.getContentResolver().delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), selection, null);
        } else {
            this.mContext.getContentResolver().delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), "account_name = ? AND account_type = ?", this.simAccountArgs);
            this.mContext.getContentResolver().delete(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build(), "account_name = ? AND account_type = ?", this.usimAccountArgs);
        }
        Log.d("SimStateChangedService", "delete sim contact coast\t" + String.valueOf(System.currentTimeMillis() - coast));
    }

    private void syncSimContacts(int slotId) {
        long coast = System.currentTimeMillis();
        Cursor cursor = null;
        // A failing query is swallowed and leaves cursor null, so nothing is imported but both
        // timings are still logged.
        try {
            cursor = this.mContext.getContentResolver().query(SimUri.getSimSdnUri(slotId), USimAccount.COLUMN_NAMES, null, null, null);
        } catch (Exception e) {
        }
        long coast2 = System.currentTimeMillis();
        Log.d("SimStateChangedService", "query sim contact coast\t" + String.valueOf(coast2 - coast));
        boolean isUsim = SimCardUtils.isSimUsimType(slotId);
        if (cursor != null) {
            try {
                BatchOperation batchOp = new BatchOperation(getContentResolver(), "com.android.contacts");
                while (cursor.moveToNext()) {
                    importContact(cursor, batchOp, slotId, isUsim);
                    // The size check runs only after a whole contact has been queued, so a
                    // contact's data rows stay in the same batch as the raw-contact insert they
                    // back-reference. For example, plain SIM contacts add 3 operations each, so
                    // the first flush comes after 34 contacts (102 operations).
                    if (batchOp.size() > 100) {
                        batchOp.execute();
                    }
                }
                // Flushes whatever remains after the last row, including batches of 100 or fewer
                // that never triggered the flush above.
                if (batchOp.size() > 0) {
                    batchOp.execute();
                }
            } finally {
                cursor.close();
            }
        }
        Log.d("SimStateChangedService", "sync sim contact coast\t" + String.valueOf(System.currentTimeMillis() - coast2));
    }

    /**
     * Cursor columns are read by position: 0 the source id, 1 the name text, 2 the number, and on
     * USIM cards 3 the emails and 4 the additional number. Rows with both name and number empty
     * are skipped.
     */
    private void importContact(Cursor cursor, BatchOperation batchOp, int slotId, boolean isUsim) {
        SimContact sc = new SimContact(cursor.getString(1));
        String name = sc.name;
        String number = cursor.getString(2);
        if (!(TextUtils.isEmpty(name) && TextUtils.isEmpty(number))) {
            int phoneType = getPhoneType(number, sc.defaultPhoneType);
            int sourceId = cursor.getInt(0);
            Log.d("SimStateChangedService", "import sim contact " + name + ":" + number);
            // The raw-contact insert is added at this index, and every data insert below refers
            // back to that result for its raw_contact_id.
            int rawContactInsertIndex = batchOp.size();
            Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build());
            builder.withValue("account_name", isUsim ? usimAccountName : "SIM");
            builder.withValue("account_type", isUsim ? "com.android.contacts.usim" : "com.android.contacts.sim");
            builder.withValue("data_set", Integer.valueOf(slotId));
            builder.withValue("sourceid", Integer.valueOf(sourceId));
            // 3 is RawContacts.AGGREGATION_MODE_DISABLED, which keeps SIM entries from being
            // merged into other contacts.
            builder.withValue("aggregation_mode", Integer.valueOf(3));
            batchOp.add(builder.build());
            builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder.withValueBackReference("raw_contact_id", rawContactInsertIndex);
            builder.withValue("mimetype", "vnd.android.cursor.item/name");
            builder.withValue("data1", name);
            batchOp.add(builder.build());
            builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
            builder.withValueBackReference("raw_contact_id", rawContactInsertIndex);
            builder.withValue("mimetype", "vnd.android.cursor.item/phone_v2");
            builder.withValue("data2", Integer.valueOf(phoneType));
            builder.withValue("data1", number);
            builder.withValue("is_primary", Integer.valueOf(1));
            batchOp.add(builder.build());
            if (isUsim) {
                String emails = cursor.getString(3);
                if (!TextUtils.isEmpty(emails)) {
                    // The email column holds comma-separated addresses, and empty pieces are
                    // skipped. For example, "a@x,,b@y" yields two email rows.
                    for (String email : emails.split(",")) {
                        if (TextUtils.isEmpty(email)) continue;
                        builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                        builder.withValueBackReference("raw_contact_id", rawContactInsertIndex);
                        builder.withValue("mimetype", "vnd.android.cursor.item/email_v2");
                        builder.withValue("data2", Integer.valueOf(2));
                        builder.withValue("data1", email);
                        batchOp.add(builder.build());
                    }
                }
                String anrs = cursor.getString(4);
                if (!TextUtils.isEmpty(anrs)) {
                    // The whole additional-number string becomes one phone row, using the same
                    // type as the main number.
                    builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                    builder.withValueBackReference("raw_contact_id", rawContactInsertIndex);
                    builder.withValue("mimetype", "vnd.android.cursor.item/phone_v2");
                    builder.withValue("data2", Integer.valueOf(phoneType));
                    builder.withValue("data1", anrs);
                    batchOp.add(builder.build());
                }
            }
        }
    }

    /**
     * Returns 2 (Phone.TYPE_MOBILE) only when the default locale equals Locale.CHINA and the
     * number passes isChinaMobileNumber. Otherwise the SIM entry's own default type is returned.
     */
    private int getPhoneType(String number, int defaultType) {
        if (!Locale.CHINA.equals(Locale.getDefault()) || !PhoneNumberUtils.isChinaMobileNumber(number)) {
            return defaultType;
        }
        return 2;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // A missing extra gives -1, which both deleteSimContacts and the branch below treat as
        // "all slots".
        int simId = intent.getIntExtra("simId", -1);
        if ("com.android.contacts.intent.clear_sim_contacts".equals(action)) {
            deleteSimContacts(simId);
        } else if ("com.android.contacts.intent.sync_sim_contacts".equals(action)) {
            // Deleting first means a resync replaces earlier imports instead of duplicating them.
            // With -1, both SIM and USIM accounts are cleared before slots 0 and 1 are re-read.
            deleteSimContacts(simId);
            if (simId >= 0) {
                // The slot is only read when checkSimState passes. If it fails, the slot's
                // contacts stay deleted.
                if (SimCardUtils.checkSimState(this.mContext, simId)) {
                    syncSimContacts(simId);
                }
            } else {
                if (SimCardUtils.checkSimState(this.mContext, 0)) {
                    syncSimContacts(0);
                }
                if (SimCardUtils.checkSimState(this.mContext, 1)) {
                    syncSimContacts(1);
                }
            }
        }
    }
}
