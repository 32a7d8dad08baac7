/*
 * Reacts to SIM state changes on a dedicated background thread and gives subclasses helpers for
 * SIM-backed contact accounts. The constructor starts a HandlerThread, onSimStateChange posts a
 * message to it, and SimCardHandler dispatches "LOADED" to processSimLoaded and "ABSENT" to
 * processSimAbsent on that thread. The shared helpers query, create and delete account rows in
 * ContactsContract.Settings and insert or delete raw contacts with their name and phone data
 * through the ContentResolver. Every helper catches exceptions and logs them rather than throwing,
 * so callers get no failure signal beyond return values.
 */
package com.galdavik.manager;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.providers.contacts.AccountWithDataSet;
import com.android.providers.contacts.ContactsDatabaseHelper;
import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.contacts.util.UserUtils;
import com.galdavik.ext.ContactLogUtil;
import com.galdavik.providers.FeatureOption;
import com.galdavik.simcontacts.SimContact;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSimOverlayManager implements SimCardManager.ISimStateChangeListener{
    private static final String TAG = "AbstractSimOverlayManager";
    /**
     * Delay in milliseconds that subclasses use before loading contacts after a SIM becomes ready.
     */
    protected static final long LOAD_DELAY_TIME = 2000;

    protected Handler mHandler = null;
    protected Context mContext = null;
    protected ContactsProvider2 mContactsProvider2;
    protected ContactsDatabaseHelper mDatabaseHelper;

    /**
     * Each instance starts its own thread named "SimManager"; the handler refers back to this
     * manager only weakly.
     */
    public AbstractSimOverlayManager(ContactsProvider2 contactsProvider) {
        mContactsProvider2 = contactsProvider;
        mContext = contactsProvider.getContext();
        mDatabaseHelper = contactsProvider.getDatabaseHelper();
        HandlerThread thread = new HandlerThread("SimManager");
        thread.start();
        mHandler = new SimCardHandler(thread.getLooper(), this);
    }

    @Override
    public void onSimStateChange(String simState, int slotId) {
        Log.i(TAG, "onSimStateChange slotId:" + slotId
                + " simState:" + simState + " self:" + this);
        if (mHandler != null) {
            // arg2 is always 0 on this path, so processSimLoaded receives a status of 0 from it.
            Message message = mHandler.obtainMessage(SimCardHandler.MESSAGE_SIM_STATE_CHANGED, slotId, 0, simState);
            mHandler.sendMessage(message);
        }
    }

    public abstract void processSimLoaded(String simState, int slotId, int status);

    public abstract void processSimAbsent(String simState, int slotId);

    /**
     * True only when at least one Settings row matches both account name and type; a null account,
     * a failed query or an empty result gives false.
     */
    protected boolean checkSimAccountExisted(AccountWithDataSet account) {
        Cursor cursor = null;
        boolean checkResult = false;
        if (account == null) {
            return checkResult;
        }
        try {
            cursor = mContext.getContentResolver().query(ContactsContract.Settings.CONTENT_URI,
                    new String[]{Settings.ACCOUNT_NAME},
                    Settings.ACCOUNT_NAME + "=? AND " + Settings.ACCOUNT_TYPE + "=?",
                    new String[]{account.getAccountName(), account.getAccountType()}, null);
            if (cursor != null && cursor.getCount() > 0) {
                checkResult = true;
            }
        } catch (Exception e) {
            Log.e(TAG, "createSimAccount error" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (ContactLogUtil.DEBUG) Log.d(TAG, "checkSimAccountExisted existed:" + checkResult);
        return checkResult;
    }

    /**
     * create Account if not exist
     *
     * @return true if created, false if existed
     */
    protected boolean createSimAccount(AccountWithDataSet actInfo, int slotIndex) {
        if (actInfo == null) {
            return false;
        }

        String actName = actInfo.getAccountName();
        String actType = actInfo.getAccountType();
        // This reflects whether the account was absent before the insert; a failed insert is
        // logged but still reports true.
        boolean created = !checkSimAccountExisted(actInfo);

        if (created) {
            ContentValues exInfo = new ContentValues();
            exInfo.put(Settings.ACCOUNT_NAME, actName);
            exInfo.put(Settings.ACCOUNT_TYPE, actType);
            // The account's ungrouped contacts are marked visible.
            exInfo.put(Settings.UNGROUPED_VISIBLE, 1);
            // Only accounts of type "SDN Account" also store the slot index, in the
            // "sim_slot_index" column.
            if ("SDN Account".equals(actType)) {
                exInfo.put("sim_slot_index",slotIndex);
            }
            try {
                mContext.getContentResolver().insert(Settings.CONTENT_URI, exInfo);
            } catch (Exception e) {
                Log.e(TAG, "createSimAccount error : " + e);
            }
        }

        return created;
    }

    protected void deleteSimAccount(AccountWithDataSet account) {
        if (account == null) {
            return;
        }
        String accountName = account.getAccountName();
        String accountType = account.getAccountType();
        try {
            // Removes only the Settings row matching both name and type; the account's raw
            // contacts are handled separately by deleteSimContacts.
            mContext.getContentResolver().delete(
                    ContactsContract.Settings.CONTENT_URI,
                    Settings.ACCOUNT_NAME + "=? AND " + Settings.ACCOUNT_TYPE + "=?",
                    new String[]{accountName, accountType});
        } catch (Exception e) {
            Log.e(TAG, "delete account error" + e);
        }
    }

    /**
     * For each non-null contact it queues one raw contact insert, one structured-name row and up
     * to two phone rows, and applies them in batches; null entries are skipped with a warning.
     */
    protected void insertSimContacts(AccountWithDataSet account, SimContact[] simContacts) {
        if (simContacts == null || simContacts.length == 0) {
            Log.w(TAG, "insertSimContacts contacts null");
            return;
        }
        if (account == null) {
            Log.w(TAG, "insertSimContacts account null");
            return;
        }
        int count = 0;
        ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
        if (ContactLogUtil.DEBUG) {
            Log.d(TAG, "insertSimContacts simContacts count:" + simContacts.length);
        }
        for (int i = 0; i < simContacts.length; i++) {
            SimContact simContact = simContacts[i];
            if (simContact == null) {
                Log.w(TAG, "insertSimContacts sim contact null");
                continue;
            }
            // insert raw contact
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(UserUtils.bindCustomizeFlagForUri(RawContacts.CONTENT_URI))
                    .withValue(RawContacts.ACCOUNT_TYPE, account.getAccountType())
                    .withValue(RawContacts.ACCOUNT_NAME, account.getAccountName())
                    .withYieldAllowed(true);
            operationList.add(builder.build());
            count++;

            // insert name
            int backRefIndex = count - 1;
            if (ContactLogUtil.DEBUG) Log.d(TAG, "insertSimContacts refIndex:" + backRefIndex);
            builder = ContentProviderOperation
                    .newInsert(UserUtils.bindCustomizeFlagForUri(Data.CONTENT_URI))
                    .withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
                            backRefIndex)
                    .withValue(Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(CommonDataKinds.StructuredName.DISPLAY_NAME, simContact.getName())
                    .withYieldAllowed(true);
            operationList.add(builder.build());
            count++;

            String phoneNumber = simContact.getNumber();
            String additionalNumber = simContact.getAdditionNumber();
            // insert number
            if (!TextUtils.isEmpty(phoneNumber)) {
                builder = ContentProviderOperation
                        .newInsert(UserUtils.bindCustomizeFlagForUri(Data.CONTENT_URI))
                        .withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
                                backRefIndex)
                        .withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Phone.NUMBER, phoneNumber)
                        .withYieldAllowed(true);
                // The phone type is set to home only when the feature option does not ask to hide
                // it; otherwise the row has no type value.
                if (!FeatureOption.isNeedHideSimContactsPhoneType()) {
                    builder.withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_HOME);
                }
                operationList.add(builder.build());
                count++;
            }

            // insert additional number
            if (!TextUtils.isEmpty(additionalNumber)) {
                builder = ContentProviderOperation
                        .newInsert(UserUtils.bindCustomizeFlagForUri(Data.CONTENT_URI))
                        .withValueBackReference(RawContacts.Data.RAW_CONTACT_ID,
                                backRefIndex)
                        .withValue(Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                        .withValue(CommonDataKinds.Phone.NUMBER, additionalNumber)
                        .withYieldAllowed(true);
                if (!FeatureOption.isNeedHideSimContactsPhoneType()) {
                    builder.withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_HOME);
                }
                operationList.add(builder.build());
                count++;
            }

            // The flush check runs only after a whole contact is queued, so one contact's rows
            // never span two batches; a batch can reach 33 operations (29 queued plus 4).
            if (operationList.size() >= 30) {
                try {
                    // A failed batch is logged and its operations are dropped, while later
                    // contacts are still processed.
                    mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
                } catch (Exception e) {
                    Log.e(TAG, "insertSimContacts inner error: " + e);
                } finally {
                    operationList.clear();
                }
                // Resetting count together with clearing the list keeps later back references
                // pointing inside the new batch.
                count = 0;
            }
        }
        // Applies whatever remains after the loop as a final, smaller batch.
        if (operationList.size() > 0) {
            try {
                mContext.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
            } catch (Exception e) {
                Log.e(TAG, "insertSimContacts out error: " + e);
            } finally {
                operationList.clear();
            }
        }
    }

    /**
     * Deletes every raw contact of the account, with the account given as URI parameters; the
     * sync-adapter flag makes the provider remove the rows rather than mark them deleted.
     */
    protected void deleteSimContacts(AccountWithDataSet account) {
        if (account == null) {
            return;
        }
        String accountName = account.getAccountName();
        String acounType = account.getAccountType();
        try {
            mContext.getContentResolver().delete(
                    RawContacts.CONTENT_URI.buildUpon()
                            .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                            .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
                            .appendQueryParameter(RawContacts.ACCOUNT_TYPE, acounType)
                            .build(),
                    null,
                    null);
        } catch (Exception e) {
            Log.e(TAG, "deleteSimContacts error : " + e);
        }
    }

    /**
     * Returns one entry per Settings row of the given type with a non-empty name; on error it
     * returns the accounts read so far, and it never returns null.
     */
    private List<AccountWithDataSet> queryAccountByType(String accountType) {
        String[] projection = new String[]{
                ContactsContract.Settings.ACCOUNT_NAME,
        };

        String selection = ContactsContract.Settings.ACCOUNT_TYPE + " =?";
        String[] selectionArgs = new String[]{accountType};
        List<AccountWithDataSet> acountList = new ArrayList<AccountWithDataSet>();
        Cursor cursor = null;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            cursor = contentResolver.query(ContactsContract.Settings.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String actName = cursor.getString(0);
                    if (!TextUtils.isEmpty(actName)) {
                        AccountWithDataSet actInfo = new AccountWithDataSet(actName, accountType, null);
                        acountList.add(actInfo);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "queryAccountByType error" + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return acountList;
    }

    /**
     * For each account, its contacts are deleted before its Settings row.
     */
    protected void clearAllSimContacts(String accountType) {
        List<AccountWithDataSet> acountList = queryAccountByType(accountType);
        if (acountList != null && acountList.size() > 0) {
            for (int i = 0; i < acountList.size(); i++) {
                deleteSimContacts(acountList.get(i));
                deleteSimAccount(acountList.get(i));
            }
        }
    }

    /**
     * Holds the manager weakly, so the handler thread does not keep it alive; messages arriving
     * after it is collected are dropped.
     */
    protected static class SimCardHandler extends Handler {
        public static final int MESSAGE_SIM_STATE_CHANGED = 1;
        private WeakReference<AbstractSimOverlayManager> mAbstractSimOverlayManagerWeakReference;

        public SimCardHandler(Looper looper, AbstractSimOverlayManager simOverlayManager) {
            super(looper);
            mAbstractSimOverlayManagerWeakReference = new WeakReference<>(simOverlayManager);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_SIM_STATE_CHANGED:
                    String simState = (String) msg.obj;
                    int slotId = msg.arg1;
                    int iccStatus = msg.arg2;
                    if (ContactLogUtil.DEBUG) {
                        Log.d(TAG, "MESSAGE_SIM_STATE_CHANGED simState:" + simState
                                + " slotId:" + slotId);
                    }

                    AbstractSimOverlayManager abstractSimOverlayManager = mAbstractSimOverlayManagerWeakReference.get();
                    if (abstractSimOverlayManager == null) {
                        return;
                    }

                    // States other than "LOADED" and "ABSENT" are ignored; the case then falls
                    // through to default, which only breaks.
                    if (TextUtils.equals("LOADED", simState)) {
                        abstractSimOverlayManager.processSimLoaded(simState, slotId, iccStatus);
                    } else if (TextUtils.equals("ABSENT", simState)) {
                        abstractSimOverlayManager.processSimAbsent(simState, slotId);
                    }
                default:
                    break;
            }
        }
    }
}
