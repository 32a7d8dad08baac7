/*
 * Mirrors the service dialling numbers read from a SIM slot into the contacts database as an "SDN"
 * account, and removes that account when the SIM goes away. On a loaded event, a delayed task on
 * the inherited handler first deletes the slot's SDN accounts, then reads the SIM's SDN list and,
 * if it is not empty, creates one account and inserts the entries. Absent events delete either one
 * slot's SDN accounts or every account of the SDN type.
 */
package com.galdavik.manager;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.android.providers.contacts.AccountWithDataSet;
import com.android.providers.contacts.ContactsProvider2;
import com.galdavik.ext.ContactLogUtil;
import com.galdavik.providers.FeatureOption;
import com.galdavik.simcontacts.SimContact;
import com.galdavik.util.SimQueryHandler;

import java.util.ArrayList;
import java.util.List;

/** Customized SDN Contacts Manager
 *1. Add SDN overlay account names and overlay data into SDN accounts
 */
public class SdnOverlayManager extends AbstractSimOverlayManager {

    private static final String SDN_ACCOUNT_NAME = "SDN";
    public static final String SDN_ACCOUNT_TYPE = "SDN Account";
    private static final String TAG = "SdnOverlayManager";

    /**
     * Built lazily by getInstance with double-checked locking; volatile so other threads see a
     * fully built instance. The provider passed on the first call is kept, and later arguments are
     * ignored.
     */
    private static volatile SdnOverlayManager sSdnOverlayManager = null;

    public static SdnOverlayManager getInstance(ContactsProvider2 contactProvider) {
        if(sSdnOverlayManager == null) {
            synchronized (SdnOverlayManager.class) {
                if(sSdnOverlayManager == null) {
                    sSdnOverlayManager = new SdnOverlayManager(contactProvider);
                }
            }
        }
        return sSdnOverlayManager;
    }

    public SdnOverlayManager(ContactsProvider2 contactsProvider2) {
        super(contactsProvider2);
    }

    @Override
    public void processSimLoaded(final String simState, final int slotId,
            final int circleTimes) {
        // The build-wide flag is checked at once, but the per-slot support check runs inside the
        // delayed task, so it sees the slot as it is after LOAD_DELAY_TIME.
        if (!FeatureOption.IS_NEED_SDN_CONTACTS_FEATURE) return;
        mHandler.postDelayed(() -> {
            if (!FeatureOption.isSupportLoadSdnContactsFeature(mContext, slotId)) return;
            try {
                Log.i(TAG, "processSimLoaded, delete sdn first slotId = " + slotId);
                // Deleting before reloading makes a reload replace old entries instead of
                // duplicating them, and clears the account when the new SIM has no SDN entries.
                deleteSdnAccountWithSlotId(slotId);
                int[] sdnSubId = SubscriptionManager.getSubId(slotId);
                if (sdnSubId != null && sdnSubId.length > 0) {
                    // The name uses the subscription id, not the slot index: slot 0 with
                    // subscription 3 gives "SDN3". Only the first id returned for the slot is
                    // used.
                    String sdnAccountName = SDN_ACCOUNT_NAME + sdnSubId[0];
                    AccountWithDataSet account = new AccountWithDataSet(
                            sdnAccountName, SDN_ACCOUNT_TYPE, null);
                    SimContact[] sdnContacts = querySimContacts(mContactsProvider2.getContext(), slotId);
                    // No account is created for an empty result or a null array from a failed
                    // query, so the slot is left with no SDN account.
                    if (sdnContacts != null && sdnContacts.length > 0) {
                        createSimAccount(account, slotId);
                        insertSimContacts(account, sdnContacts);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "processSimLoaded error:" + e);
            }
        }, LOAD_DELAY_TIME);
    }

    @Override
    public void processSimAbsent(String simState, int slotId) {
        // 10000 stands for all SIM slots
        if (slotId == 10000) {
            clearAllSimContacts(SDN_ACCOUNT_TYPE);
            return;
        }
        deleteSdnAccountWithSlotId(slotId);
    }

    /**
     * Copies name and number from each cursor row into a SimContact, in cursor order. A null or
     * empty cursor gives null; if an exception is thrown after the array is allocated, the array
     * is returned with its unfilled slots null.
     */
    private SimContact[] querySimContacts(Context context, int slot) {
        Cursor cursor = null;
        SimContact[] simContacts = null;
        try {
            cursor = SimQueryHandler.querySdn(context, slot);
            if (ContactLogUtil.DEBUG) Log.d(TAG, "cursor query end");
            if (cursor != null) {
                int count = cursor.getCount();
                if (ContactLogUtil.DEBUG) Log.d(TAG, "cursor count:" + count);
                if (count > 0) {
                    simContacts = new SimContact[count];
                    cursor.moveToFirst();
                    int index = 0;
                    do {
                        SimContact contact = new SimContact();
                        // Columns are looked up by name on each row, so a missing column leaves
                        // that field unset instead of throwing.
                        int nameIndex = cursor.getColumnIndex("name");
                        if (nameIndex != -1)
                            contact.setName(cursor.getString(nameIndex));
                        int numberIndex = cursor.getColumnIndex("number");
                        if (numberIndex != -1)
                            contact.setNumber(cursor.getString(numberIndex));
                        if (ContactLogUtil.DEBUG) Log.d(TAG, "Sim Contacts: query end");
                        // Keeps writes inside the array if the cursor yields more rows than
                        // getCount reported.
                        if (count > index) {
                            simContacts[index] = contact;
                        }
                        index++;
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "querySimContacts error :" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return simContacts;
    }

    /**
     * query sdn account
     */
    private List<AccountWithDataSet> querySdnAccountWithSlotId(SQLiteDatabase db, int slotId) {
        // Collects every SDN-type account whose stored slot index matches; a null database or a
        // query error yields an empty list, never null.
        List<AccountWithDataSet> accountWithDataSets = new ArrayList<>();
        if (db == null) return accountWithDataSets;
        try (Cursor cs = db.query("accounts",
                new String[] { "account_name"},
                "sim_slot_index = ? AND account_type = ?",
                new String[]{String.valueOf(slotId), SDN_ACCOUNT_TYPE}, null, null, null)) {
            if (cs != null) {
                while (cs.moveToNext()) {
                    String accountName = cs.getString(0);
                    AccountWithDataSet sdnAccount = new AccountWithDataSet(accountName,
                            SDN_ACCOUNT_TYPE, null);
                    accountWithDataSets.add(sdnAccount);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "querySdnAccountNameWithSlotId error" + e);
        }
        return accountWithDataSets;
    }

    /**
     * delete sdn account
     */
    private void deleteSdnAccountWithSlotId(int slotId) {
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        List<AccountWithDataSet> sdnAccounts = querySdnAccountWithSlotId(db, slotId);
        if (sdnAccounts.size() > 0) {
            for (int i = 0; i < sdnAccounts.size(); i++) {
                // Contacts are removed before the account that owns them, for each matching
                // account.
                deleteSimContacts(sdnAccounts.get(i));
                deleteSimAccount(sdnAccounts.get(i));
            }
        }
    }
}
