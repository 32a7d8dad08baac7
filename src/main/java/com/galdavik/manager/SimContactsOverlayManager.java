/*
 * Mirrors each slot's SIM phone book into the contacts database as a "SIM" account and deletes it
 * when the SIM is removed. processSimLoaded returns early if the account already exists, if the
 * circle counter has reached 100, or if the SIM is not ready. When the phone book reads as null
 * and the SIM reports a storage size of -1, it sends a delayed state-changed message to the
 * inherited handler with the counter raised by one. Account names use the slot index plus one, so
 * slot 0 becomes "SIM1".
 */
package com.galdavik.manager;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.util.Log;

import com.android.providers.contacts.AccountWithDataSet;
import com.android.providers.contacts.ContactsProvider2;
import com.galdavik.ext.ContactLogUtil;
import com.galdavik.simcontacts.SimContact;
import com.galdavik.util.SimCardUtils;
import com.galdavik.util.SimQueryHandler;

public class SimContactsOverlayManager extends AbstractSimOverlayManager {

    private static final String TAG = "SimContactsOverlayManager";
    /**
     * At 5000 ms between attempts, 100 circles bound the retrying to about 500 seconds.
     */
    private static final int QUERY_PHONE_BOOK_CIRCLE_MAX = 100;
    private static final int QUERY_PHONE_BOOK_CIRCLE_INTERVAL = 5000;
    private static final String SIM_ACCOUNT_NAME = "SIM";
    public static final String SIM_ACCOUNT_TYPE = "SIM Account";

    private static volatile SimContactsOverlayManager sSimContactsOverlayManager = null;

    public static SimContactsOverlayManager getInstance(ContactsProvider2 contactsProvider2) {
        if(sSimContactsOverlayManager == null) {
            synchronized (SimContactsOverlayManager.class) {
                if(sSimContactsOverlayManager == null) {
                    sSimContactsOverlayManager = new SimContactsOverlayManager(contactsProvider2);
                }
            }
        }
        return sSimContactsOverlayManager;
    }

    public SimContactsOverlayManager(ContactsProvider2 contactsProvider2) {
        super(contactsProvider2);
    }

    @Override
    public void processSimLoaded(String simState, int slotId, int circle) {
        final AccountWithDataSet  account = new AccountWithDataSet(
                SIM_ACCOUNT_NAME + (slotId + 1), SIM_ACCOUNT_TYPE, null);

        try {
            // An existing account means this slot was already loaded, so repeated LOADED events
            // insert no duplicate contacts.
            if (checkSimAccountExisted(account)) {
                return;
            }
            if (circle >= QUERY_PHONE_BOOK_CIRCLE_MAX) {
                return;
            }
            // 5: SIM ready
            if (SimCardUtils.getSimState(mContactsProvider2.getContext(), slotId)
                    != 5) {
                return;
            }
            SimContact[] simContacts = querySimContacts(mContactsProvider2.getContext(), slotId);
            if (ContactLogUtil.DEBUG) Log.d(TAG, "processSimLoaded simContacts:"
                    + (simContacts == null ? null : simContacts.length) + " circle:" + circle);
            // A null result covers both an empty and an unreadable phone book; the storage size
            // decides between retrying later and one more read now.
            if (simContacts == null) {
                int totalStorage = SimCardUtils.getSimcardTotalStorage(
                        mContactsProvider2.getContext(), slotId);
                if (totalStorage == -1) {
                    // retry later with the next circle count
                    final Message msg = mHandler.obtainMessage(
                            SimCardHandler.MESSAGE_SIM_STATE_CHANGED,
                            slotId, circle + 1, simState);
                    mHandler.sendMessageDelayed(msg, QUERY_PHONE_BOOK_CIRCLE_INTERVAL);

                    Log.w(TAG, "processSimLoaded sim storage invalid,return");
                    return;
                }
                try {
                    // An interrupt is swallowed and the second query runs anyway.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {

                }
                simContacts = querySimContacts(mContactsProvider2.getContext(), slotId);
            }

            // The account is created first so the contacts can be inserted under it.
            createSimAccount(account, slotId);
            insertSimContacts(account, simContacts);
        } catch (Exception e) {
            Log.e(TAG, "processSimLoaded error:" + e);
        }
    }

    @Override
    public void processSimAbsent(String simState, int slotId) {
        // 10000 stands for all SIM slots
        if (slotId == 10000) {
            clearAllSimContacts(SIM_ACCOUNT_TYPE);
            return;
        }
        final AccountWithDataSet  account = new AccountWithDataSet(
                SIM_ACCOUNT_NAME + (slotId + 1), SIM_ACCOUNT_TYPE, null);

        // Only an existing account is deleted, contacts first, so an absent event for an unloaded
        // slot does nothing.
        if (checkSimAccountExisted(account)) {
            deleteSimContacts(account);
            deleteSimAccount(account);
        }
    }

    /**
     * Reads columns by position: 1 name, 2 number, 3 email, 4 additional number; column 0 is not
     * read. A null or empty cursor gives null, and an exception after the array is allocated
     * returns it with unfilled slots null.
     */
    private SimContact[] querySimContacts(Context context, int slot) {
        Cursor cursor = null;
        SimContact[] simContacts = null;
        try {
            cursor = SimQueryHandler.querySimPhoneBook(context, slot);
            if (ContactLogUtil.DEBUG) Log.d(TAG, "cursor query end");
            if (cursor != null) {
                int count = cursor.getCount();
                if (ContactLogUtil.DEBUG) Log.d(TAG, "cursor count:" + count);
                if (count > 0) {
                    simContacts = new SimContact[count];
                    cursor.moveToFirst();
                    int index = 0;
                    do {
                        String name = cursor.getString(1);
                        String number = cursor.getString(2);
                        String email = cursor.getString(3);
                        String additionNumber = cursor.getString(4);
                        SimContact contact = new SimContact();
                        contact.setName(name);
                        contact.setNumber(number);
                        contact.setEmail(email);
                        contact.setAdditionNumber(additionNumber);
                        if (ContactLogUtil.DEBUG) Log.d(TAG, "Sim Contacts: query end");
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
}
