package com.android.providers.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.content.IContentProvider;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.HtcContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.HtcBuildUtils;
import com.android.internal.telephony.IccContract;
import com.android.providers.contacts.HtcUtils.ImportSimUtils;
import java.util.ArrayList;

public class HtcContactsProvider2 extends CContactsProvider2 {
    /**
     * Static, so it is shared by every provider instance. It is set only after a successful SIM
     * insert, and cleasrSpeedDialList does nothing until then.
     */
    private static boolean isSimReady = false;
    private boolean mIsSIMLoadedOnce;
    /**
     * Starts at -1 so the first load runs even for an empty SIM, since -1 < 0.
     */
    private int mSimContactsCount = -1;
    private Object querySimLock = new Object();
    private QuerySIMDataThread queryThread = null;
    private IContentProvider simProvider;
    TelephonyManager mTelephonyManager;

    /**
     * Each index constant matches its column's position in COLUMNS.
     */
    private interface SimpleSocialNetworkDataQuery {
        int DATA1 = 2;
        int MIMETYPE = 1;
        int RAW_CONTACT_ID = 0;
        String[] COLUMNS = {
                "raw_contact_id",
                "mimetype",
                "data1"
        };
    }

    /** Loads the SIM phonebook into the contacts database, running MAX_TRY passes. */
    private class QuerySIMDataThread extends Thread {
        private static final int MAX_TRY = 2;
        private int tryCount = 0;
        private Object tryLock = new Object();

        public QuerySIMDataThread() {
            super("QuerySIMDataThread");
        }

        int getTryCount() {
            int i;
            synchronized (tryLock) {
                i = tryCount;
            }
            return i;
        }

        void decreaseTryCount() {
            synchronized (tryLock) {
                if (tryCount > 0) tryCount--;
            }
        }

        void increaseTryCount() {
            synchronized (tryLock) {
                tryCount++;
            }
        }

        void resetTryCount() {
            synchronized (tryLock) {
                tryCount = 0;
            }
        }

        public void run() {
            resetTryCount();
            // Always runs MAX_TRY passes, even when the first pass succeeds. Each pass may sleep
            // 10 s, so two passes can take 20 s or more.
            while (getTryCount() < MAX_TRY) {
                loadAndCopySimContact();
                increaseTryCount();
            }
            // The reference is cleared under querySimLock before the counter is reset.
            synchronized (querySimLock) {
                queryThread = null;
            }
            resetTryCount();
        }

        private void loadAndCopySimContact() {
            Cursor phonebookCursor = null;
            boolean isException;

            isException = false;
            try{
                Log.d("HtcContactsProvider2", "querySIMDataThread start, tryCount: " + tryCount);
                Context mContext = getContext();
                simProvider = mContext.getContentResolver().acquireProvider(IccContract.IccPhonebook.CONTENT_URI);

                phonebookCursor = simProvider.query(IccContract.IccPhonebook.CONTENT_URI,
                        IccContract.IccPhonebook.COLUMN_NAMES, null, null, null);
            }
            catch (Exception e) {
                Log.e("HtcContactsProvider2", "querySIMDataThread Failed:", e);
                if(phonebookCursor != null && !phonebookCursor.isClosed()) {
                    phonebookCursor.close();
                }
                isException = true;
            }finally {
                // A null cursor means the acquire or query threw before assignment. That case
                // skips both copying and the 10 s pause, so the next pass starts at once.
                if (phonebookCursor != null) {
                    if (!isException) {
                        copySimIntoPeople(phonebookCursor);
                        // Speed-dial entries are cleared only after the SIM copy, because the
                        // clear needs isSimReady to have been set by a successful insert.
                        if(HtcBuildUtils.supportAdditionalNumbersInSim()) {
                            cleasrSpeedDialList();
                        }
                    }

                    if(phonebookCursor != null && !phonebookCursor.isClosed()) {
                        phonebookCursor.close();
                    }

                    if (isException) {
                        pause(10 * 1000L);
                    }
                }
            }
        }

        private void cleasrSpeedDialList(){
            try{
                if(isSimReady){
                    Cursor cur_clearList = null;
                    Long index = null;
                    String WHERE = "";

                    final Uri CONTENT_URI_CLEARLIST = Uri.withAppendedPath(HtcContactsContract.SpeedDial.CONTENT_URI, "clearlist");
                    final String[] PROJECTION_MAP = new String[]{ "_id" };
                    cur_clearList = query(CONTENT_URI_CLEARLIST, PROJECTION_MAP, null, null, null);
                    if (cur_clearList != null) {
                        if(cur_clearList.moveToFirst()){
                            do {
                                index = cur_clearList.getLong(0);
                                WHERE = "_id" + "=" + index;
                                ContentValues updateValues = new ContentValues();
                                // Nulling these columns unlinks the entry from its contact and SIM
                                // record but keeps the row.
                                updateValues.putNull("raw_contact_id");
                                updateValues.putNull("data_id");
                                updateValues.putNull("recordNumber");
                                updateValues.putNull("recordLocation");
                                update(HtcContactsContract.SpeedDial.CONTENT_URI, updateValues, WHERE, null);
                            } while (cur_clearList.moveToNext());
                        }
                        cur_clearList.close();
                    }
                }
            }catch (Exception e){
                Log.e("HtcContactsProvider2", "clear Speed dial list Failed:", e);
            }
        }

        private void copySimIntoPeople(Cursor phonebookCursor) {
            Log.d("HtcContactsProvider2", "querySIMDataThread mSimContactsCount = " + mSimContactsCount);
            // Reloads only when the SIM reports more rows than the last load. Same or fewer rows
            // skip the copy.
            if (phonebookCursor != null && mSimContactsCount < phonebookCursor.getCount()) {
                mTelephonyManager =(TelephonyManager) (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                Log.d("HtcContactsProvider2", "querySIMDataThread state = " + mTelephonyManager.getSimState());
                // If the SIM is not ready, the pass waits 10 s and still counts toward MAX_TRY.
                if(mTelephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                    insertSimPhonebook(phonebookCursor);
                }else{
                    Log.e("HtcContactsProvider2", "querySIMDataThread start but sim is not ready");
                    pause(10 * 1000);
                }
            } else {
                Log.d("HtcContactsProvider2", "querySIMDataThread We don't need to update again");
            }
        }

        public void insertSimPhonebook(Cursor phonerowser){
            String SimSerialNumber = null;
            final String PREF_KEY_SYNC_SIM = "pref_key_sync_sim";
            ArrayList<String> balckSimContactArray = new ArrayList<String>();
            Context htcContactsContext = null;
            try {
                if (phonerowser != null) {
                    int count = phonerowser.getCount();
                    Log.i("HtcContactsProvider2", "insertSimPhonebook count =" + count);

                    SimSerialNumber = mTelephonyManager.getSimSerialNumber();
                    // Without a serial number or with the blacklist disabled, an empty list is
                    // passed.
                    if (!TextUtils.isEmpty(SimSerialNumber) && HtcContactsContract.BALCKLIST.enableBlacklist) {
                        balckSimContactArray = queryBlockedSimContactRecordNumbers(mDb, SimSerialNumber);
                    }
                    ImportSimUtils.insertIccIntoContactsDb(
                        mDb,
                        phonerowser,
                        getContext().getContentResolver(),
                        balckSimContactArray);
                    // These are set only after the insert returns. If it throws, mSimContactsCount
                    // keeps its old value, so the next pass tries again.
                    mIsSIMLoadedOnce = true;
                    isSimReady = true;
                    mSimContactsCount = phonerowser.getCount();
                    try {
                        htcContactsContext = getContext().createPackageContext("com.android.htccontacts",
                        Context.CONTEXT_INCLUDE_CODE);
                        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(htcContactsContext);
                        if (p != null) {
                            p.getBoolean(PREF_KEY_SYNC_SIM, true);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                            Log.e("HtcContactsProvider2", "getDefaultSharedPreferences: " + PREF_KEY_SYNC_SIM, e);
                    }
                } else {
                    Log.e("HtcContactsProvider2", "insertSimPhonebook Failed sssss");
                }
                // Sent even when the cursor is null, but skipped if anything above throws.
                broadcastSimContactsReadyIntent();
            } catch (Exception e) {
                Log.e("HtcContactsProvider2", "insertSimPhonebook", e);
            }
            // Every insert attempt is followed by a 10 s wait, whether it succeeded or not.
            pause(10 * 1000);
        }

        /**
         * The argument is in milliseconds despite its name: 10 * 1000 gives 10 s. An interrupt is
         * logged and swallowed, so the passes continue.
         */
        private void pause(long mSeconds) {
            try {
                sleep(mSeconds);
            } catch (InterruptedException e) {
                Log.e("HtcContactsProvider2", "insertSimPhonebook:pause", e);
            }
        }
    }

    public interface Prefs {
        String DISPLAY_GOOGLE_GROUP_CONTACT = "Display google group contact";
        int DISPLAY_GOOGLE_GROUP_CONTACT_DEFAULT = -1;
    }

}
