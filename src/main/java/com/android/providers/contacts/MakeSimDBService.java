/*
 * Keeps the contacts provider's copy of the SIM phonebook (ADN) entries in step with the card, and
 * publishes the SimDBReady and AdnEditable flags in system settings. onStartCommand turns each
 * start request's op code into a Message for ServiceHandler. That handler runs on a background
 * Looper thread started in onCreate, so all SIM work runs one request at a time on that thread.
 * The main sync path goes doCheckSimState, then CompareAdnData and doCompareData, then
 * doDeleteSimDB and doWriteSimDB, and ends in doLastAction, which sets SimDBReady, may restore the
 * SIM account's visibility and calls stopSelfResult. The airplane, FDN and BT SAP paths save the
 * account's UNGROUPED_VISIBLE value in shared preferences before hiding it, and doLastAction later
 * reads it back.
 */
package com.android.providers.contacts;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.internal.telephony.IIccPhoneBook;
import com.android.internal.telephony.ITelephonyExt;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implemented as Runnable so that run() can host the Looper thread that every handler action
 * executes on.
 */
public class MakeSimDBService extends Service implements Runnable {

    /**
     * Card-side source, queried by both the comparison and the import; the emails URI below is
     * only used by the second comparison pass.
     */
    private Uri adnUri = Uri.parse("content://icc/adn");
    private Uri adnEmailsUri = Uri.parse("content://icc/adn/emails");

    /**
     * Column order matters: actuallyImportOneSimContact reads name, number, emails and adn_index
     * by position 0 to 3.
     */
    final static String[] ADN_PROJECTION = new String[] {
            "name", "number", "emails", "adn_index" };

    /**
     * Used for both cursors in the first comparison pass, so the joiner compares name, number and
     * adn_index together.
     */
    final static String[] ADN_SIMPLE_PROJECTION = new String[] {
            "name", "number", "adn_index" };

    /**
     * Used for both cursors in the second comparison pass, which compares only emails and index.
     */
    final static String[] ADN_EMAILS_PROJECTION = new String[] {
            "emails", "adn_index" };


    /**
     * Only used in onCreate to obtain the database that compiles mSimContactDelete.
     */
    private ContactsDatabaseHelper mDbHelper;
    /**
     * Every imported raw contact gets this account name and type, and the delete statement matches
     * the same pair, so deletes hit only rows this service created under that account.
     */
    private Account mAccount;
    /**
     * Holds the card cursor only while doWriteSimDB is importing; it is closed before that method
     * returns.
     */
    private Cursor mCursor;
    private ContentResolver mResolver;
    /**
     * Provider-side view of the imported SIM rows, compared against adnUri in doCompareData.
     */
    private Uri rawContactAdnUri = Uri.parse("content://com.android.contacts/raw_contacts/adn");
    private Uri rawContactAdnEmailsUri = Uri.parse("content://com.android.contacts/raw_contacts/adn/emails");
    private Uri settingStatusUri = Uri.parse("content://com.android.contacts/settings_status");

    /**
     * Visibility value captured by initSimStatus before it hides the SIM account;
     * preserveInitStatusForAirPlain persists it.
     */
    private static long mInitSettingValue = 0;
    /**
     * Written on the worker thread in run() and polled from the main thread in onStartCommand;
     * volatile makes that write visible to the polling loop.
     */
    private volatile ServiceHandler mServiceHandler;
    /**
     * Set in run() and polled by onDestroy, which must not quit the looper before it exists.
     */
    private volatile Looper mServiceLooper;
    private TelephonyManager mTelMan;

    // Wake lock used while importing from SIM
    private PowerManager.WakeLock mWakeLock;

    /**
     * Boolean extra key read for OP_BT_SAP_SERVICE; true means connected.
     */
    private final String SERVICE_CONNECTED = "service_connected";
    /**
     * Extras key holding the op code that selects which handler message onStartCommand sends.
     */
    private final String OPCODE = "op";
    /**
     * Op codes arriving in the intent extras; onStartCommand maps each to a handler what value
     * from 0 to 6.
     */
    private final int OP_BT_SAP_SERVICE = 5555;
    private final int OP_FDN_CHANGED = 6666;
    private final int OP_SIM_REFRESHED = 7777;
    private final int OP_AIRPLANE_CHANGED = 8888;
    private final int OP_PB_INIT_COMPLETE = 9999;


    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null makes the service start-only; clients cannot bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MakeSimDBService", "@@ onCreate!!!");

        // Set context
        Context context = getApplicationContext();

        // Set Contact Database Helper
        mDbHelper = ContactsDatabaseHelper.getInstance(context);
        // Database handle used only to compile the delete statement below.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        // Set ContentResolver & Account
        mResolver = getContentResolver();
        mAccount = new Account("vnd.sec.contact.sim", "vnd.sec.contact.sim");
        // Compiled once and reused by every doDeleteSimDB call; it deletes all SIM-account raw
        // contacts straight in the database rather than through mResolver, and onDestroy closes
        // it.
        mSimContactDelete = db.compileStatement(" DELETE FROM raw_contacts WHERE account_name = 'vnd.sec.contact.sim' AND account_type = 'vnd.sec.contact.sim'");

        // Set Wakelock
        mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MakeSimDBService");

        // Polled by doCheckSimState to read the SIM state.
        mTelMan = TelephonyManager.getDefault();

        // The worker thread runs run(), which creates mServiceHandler; onStartCommand blocks until
        // that has happened.
        Thread thr = new Thread(null, this, "MakeSimDBService");
        thr.start();
    }


    /**
     * Shared batch buffer filled by actuallyImportOneSimContact; it is cleared after each
     * applyBatch call, whether that call succeeds or throws.
     */
    static final ArrayList<ContentProviderOperation> mOperationList
    = new ArrayList<ContentProviderOperation>();

    /**
     * Number of contacts queued since the last flush; a flush happens when it reaches 60. It
     * counts contacts, not operations, so one batch can hold more than 60 operations.
     */
    private static int mBatchCounter = 0;
    /**
     * Row count of the card cursor, so the import knows which contact is the last one and flushes
     * the final partial batch.
     */
    private static int mLastBatch = 0;
    /**
     * Contacts processed in the current import; equality with mLastBatch triggers the last flush.
     * For example, 130 entries flush after contacts 60, 120 and 130.
     */
    private static int mLastOneBatchCount = 0;
    /**
     * Set when applyBatch throws; it stops the import loop in doWriteSimDB and makes that method
     * stop the service without calling doLastAction.
     */
    private static boolean mImportFailed = false;

    /**
     * Static, so the statement compiled in the latest onCreate is the one every instance uses and
     * onDestroy closes.
     */
    private static SQLiteStatement mSimContactDelete;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread in 100 ms waits until the worker thread has created the handler;
        // each dispatch below dereferences it.
        while (mServiceHandler == null) {
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                }
            }
        }

        // A null intent has no op code to act on, so nothing is queued for this start.
        if (intent == null) {
            Log.e("MakeSimDBService", "Intent is null in onStartCommand", new NullPointerException());
            return Service.START_NOT_STICKY;
        }
        int opCode = 0;
        Bundle bundle = intent.getExtras();
        // If the extra is missing, getInt yields 0, which matches no case, so no message is sent
        // for this start.
        opCode = bundle.getInt(OPCODE);
        Log.d("MakeSimDBService", "@@ onStartCommand!!! opCode = " + opCode);
        Log.d("MakeSimDBService", "@@ onStartCommand!!! flags = " + flags);

        switch (opCode) {
            case OP_PB_INIT_COMPLETE:
                // Start ids count from 1 for each service instance, so only the first PB-init
                // request of an instance runs the full sync (what 0). Later ones get what 1, which
                // only makes sure SimDBReady is 1 and then stops. For example, start ids 1 and 2
                // give a sync and then a query action.
                if (startId < 2) {
                    Message msg = mServiceHandler.obtainMessage();
                    msg.arg1 = opCode;
                    msg.arg2 = startId;
                    msg.obj = flags;
                    msg.what = 0;
                    mServiceHandler.sendMessage(msg);
                } else { /* if multiple request come at the same time
                        duplicate request is ignored except once */
                    Message msg = mServiceHandler.obtainMessage();
                    msg.arg1 = opCode;
                    msg.arg2 = startId;
                    msg.what = 1;
                    mServiceHandler.sendMessage(msg);
                }
                break;
             case OP_SIM_REFRESHED:
                 /* SIM DB is marked as not ready until the refresh is handled */
                 if (Settings.System.getInt(mResolver, "SimDBReady", 0) == 1) {
                     updateSimDBReady(0);
                 }
                 Message msg = mServiceHandler.obtainMessage();
                 msg.arg1 = opCode;
                 msg.arg2 = startId;
                 msg.obj = flags;
                 msg.what = 2;
                 mServiceHandler.sendMessage(msg);
                 break;
            case OP_AIRPLANE_CHANGED:
                // Only switching airplane mode on is handled; when isEnabled is false, nothing is
                // queued for this start id.
                boolean isEnabled = bundle.getBoolean("isEnabled");
                if (isEnabled) {
                    Message msg1 = mServiceHandler.obtainMessage();
                    msg1.arg1 = opCode;
                    msg1.arg2 = startId;
                    msg1.what = 3;
                    mServiceHandler.sendMessage(msg1);
                  }
                break;
            case OP_FDN_CHANGED:
                Message msg2 = mServiceHandler.obtainMessage();
                msg2.arg1 = opCode;
                msg2.arg2 = startId;
                msg2.what = 4;
                mServiceHandler.sendMessage(msg2);
                break;
            case OP_BT_SAP_SERVICE:
                // Connected (what 5) hides the SIM account and saves its visibility; disconnected
                // (what 6) reruns the full init sync, which ends by restoring that visibility.
                boolean serviceConnected = intent.getBooleanExtra(SERVICE_CONNECTED, false);
                if (serviceConnected) {
                    Message msg3 = mServiceHandler.obtainMessage();
                    msg3.arg1 = opCode;
                    msg3.arg2 = startId;
                    msg3.what = 5;
                    mServiceHandler.sendMessage(msg3);
                } else {
                    Message msg4 = mServiceHandler.obtainMessage();
                    msg4.arg1 = opCode;
                    msg4.arg2 = startId;
                    msg4.what = 6;
                    mServiceHandler.sendMessage(msg4);
                }
                break;
        }

        return Service.START_NOT_STICKY | Service.START_REDELIVER_INTENT;

    }

    /**
     * Created with the no-argument constructor on the worker thread, so it binds to that thread's
     * looper. Messages 0 and 2 both enter doInitAction, and the others each map to one action.
     */
    final class ServiceHandler extends Handler {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0: {
                int flag = (Integer)msg.obj;
                doInitAction(msg.arg1, msg.arg2, flag);
                }
                break;
            case 1:
                doQueryAction(msg.arg1, msg.arg2);
                break;
            case 2:
               doInitAction(msg.arg1, msg.arg2, (Integer)msg.obj);
                break;
            case  3:
                doAirPlaneAction(msg.arg1, msg.arg2);
                break;
            case 4:
                doCheckAdnAttribute(msg.arg1, msg.arg2);
                break;
            case 5:
                doBtSapAction(msg.arg1, msg.arg2, true);
                break;
            case 6:
                doBtSapAction(msg.arg1, msg.arg2, false);
                break;
            }
        }
    }

    @Override
    public void run() {
        // Looper.prepare must run before the Handler is created, and Looper.loop blocks this
        // thread until onDestroy quits the looper.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        Looper.prepare();

        mServiceLooper = Looper.myLooper();
        mServiceHandler = new ServiceHandler();

        Looper.loop();
    }


    /**
     * The key written here is read back by doLastAction for OP_SIM_REFRESHED, which restores
     * visibility when the stored value is 1.
     */
    private void preserveInitStatusForAirPlain() {
        SharedPreferences pref;
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Editor edit = pref.edit();
        edit.putLong("airplain_init_sim_tatus", mInitSettingValue);
        edit.commit();
    }

    /**
     * Reads UNGROUPED_VISIBLE from the SIM account's settings rows. If several rows match, the
     * last one wins; if there are no rows or the cursor is null, it returns 0.
     */
    private long getSimAccountStatus() {
        Cursor c = mResolver.query(
                ContactsContract.Settings.CONTENT_URI,
                new String[] {ContactsContract.Settings.UNGROUPED_VISIBLE}, " account_name = 'vnd.sec.contact.sim'"
                + " AND account_type = 'vnd.sec.contact.sim'", null, null);
        long value = 0;
        if (c != null) {
            while (c.moveToNext()) {
                value = c.getLong(0);
            }
            c.close();
        }
        return value;
    }

    /**
     * For example, a visible account (1) is remembered in mInitSettingValue and then set to 0. Any
     * other value is remembered but left untouched.
     */
    private void initSimStatus() {
        mInitSettingValue = getSimAccountStatus();
        // if the setting is not 0 update to 0 to remove from UI
        if (mInitSettingValue == 1) {
             updateSettingStatus(0);
        }
    }

    private void doInitAction(int opCode, int startId, int flag) {
        /* check the SIM state before comparing or rewriting the SIM DB */
        doCheckSimState(opCode, startId);
    }

    /**
     * The account name and type go in as query parameters to pick the SIM account's settings row;
     * only UNGROUPED_VISIBLE is changed.
     */
    private void updateSettingStatus(long value) {
        Uri settingsUri = ContactsContract.Settings.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, "vnd.sec.contact.sim")
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, "vnd.sec.contact.sim").build();
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, value);
        mResolver.update(settingsUri, values, null, null);
    }

    /**
     * putInt reports failure by returning false; the write is retried once, and the retry's result
     * is not checked.
     */
    private void updateSimDBReady(int val) {
        boolean ret = Settings.System.putInt(mResolver, "SimDBReady", val);
        if (!ret) {
              Settings.System.putInt(mResolver, "SimDBReady", val);
        }
    }

    /**
     * Same single-retry write as updateSimDBReady, for the AdnEditable flag.
     */
    private void updateAdnEditable(int val) {
        boolean ret = Settings.System.putInt(mResolver, "AdnEditable", val);
        if (!ret) {
              Settings.System.putInt(mResolver, "AdnEditable", val);
        }
    }

    /**
     * While the state reads as unknown, it re-polls up to four times with 5 s waits on this
     * monitor, so it blocks the worker thread for up to about 20 s before deciding.
     */
    private void doCheckSimState(int opCode, int startId) {

        int val = mTelMan.getSimState();
        if (val == TelephonyManager.SIM_STATE_UNKNOWN) {
            for (int i = 0; i < 4; i++) {
                synchronized (this) {
                    try {
                        wait(5000);
                        val = mTelMan.getSimState();
                        if (val != TelephonyManager.SIM_STATE_UNKNOWN) {
                            break;
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }
        }
        Log.d("MakeSimDBService",
            "@@ doCheckSimState simState = " + val);

        // Unknown after retries just finishes; absent wipes the SIM contacts and finishes; the
        // locked and ready states either wipe and reimport, or compare first. Other state values
        // take no branch here.
        switch (val) {
            case TelephonyManager.SIM_STATE_UNKNOWN:
                Log.d("MakeSimDBService",
                        "@@ doCheckSimState: UNKNOWN");
                doLastAction(opCode, TelephonyManager.SIM_STATE_UNKNOWN, startId);
                break;
            case TelephonyManager.SIM_STATE_ABSENT:
                Log.d("MakeSimDBService",
                        "@@ doCheckSimState: No SIM");
                doDeleteSimDB(opCode, TelephonyManager.SIM_STATE_ABSENT, startId);
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            case TelephonyManager.SIM_STATE_READY:
                // The card-changed property only counts for PB-init requests; passing state 2
                // makes doDeleteSimDB go on to reimport without any comparison.
                if (opCode == OP_PB_INIT_COMPLETE
                        && "1".equals(SystemProperties.get("ril.isIccChanged"))) {
                    Log.d("MakeSimDBService",
                            "@@ SIM card is changed");
                    doDeleteSimDB(opCode, 2 /* SIM card changed */, startId);
                } else {
                    Log.d("MakeSimDBService",
                            "@@ doCheckSimState: SIM READY opCode = " + opCode);
                    CompareAdnData(opCode, TelephonyManager.SIM_STATE_READY, startId);
                }
                break;
         }
    }


    /**
     * There is no limit on this wait; the worker thread stays blocked, checking every 5 s, until
     * ril.initPB reads "1".
     */
    private void CompareAdnData(int opCode, int simState, int startId) {
       /* wait until the SIM phonebook is initialized */
       while (!"1".equals(SystemProperties.get("ril.initPB")))  {
           synchronized (this) {
               try {
                  wait(5000);
               } catch (InterruptedException e) {
               }
           }
       }

           doCompareData(opCode, simState, startId);
    }

    /**
     * Two passes decide whether the imported rows still match the card: first name, number and
     * index, then emails. Any mismatch leads to a full delete and reimport, and a full match goes
     * straight to doLastAction. LEFT means a row only in the provider and RIGHT a row only on the
     * card; the first one found ends the scan.
     */
    private void doCompareData(int opCode, int simState, int startId) {

        boolean diff_found = false;
        Cursor adnCursor = null;
        Cursor simCursor = null;

        try {
            //first check the count
            adnCursor = mResolver.query(rawContactAdnUri, ADN_SIMPLE_PROJECTION, null, null, null);
            simCursor = mResolver.query(adnUri, ADN_SIMPLE_PROJECTION, null, null, null);
            // A count mismatch already proves a difference, so it rewrites at once; the finally
            // block still closes both cursors after the return.
            if (adnCursor.getCount() != simCursor.getCount()) {
                Log.d("MakeSimDBService", "@@ 1st Count is different break");
                doDeleteSimDB(opCode, simState, startId);
                return;
            }
            // Both sides being empty means there is nothing to import, so the email pass is
            // skipped.
            if (adnCursor.getCount() == 0 && simCursor.getCount() == 0) {
                doLastAction(opCode, simState, startId);
                return;
            }
            // CursorJoiner walks both cursors in step and needs them sorted the same way on the
            // join columns. For example, if one number differs, the first unequal row yields LEFT
            // or RIGHT and the scan stops.
            CursorJoiner joiner = new CursorJoiner(adnCursor, ADN_SIMPLE_PROJECTION, simCursor, ADN_SIMPLE_PROJECTION);

            int diffCount = 0;
            Iterator<CursorJoiner.Result> iterator = joiner.iterator();
            while (iterator.hasNext()) {
                 CursorJoiner.Result joinResult = iterator.next();
                 switch(joinResult) {
                      case LEFT:
                            diffCount++;
                            break;
                      case RIGHT:
                            diffCount++;
                            break;
                      default:
                            break;
                 }
                 if (diffCount > 0) {
                     diff_found = true;
                     break;
                 }
            }
        } finally {
            if (adnCursor != null)
                adnCursor.close();
            if (simCursor != null)
                simCursor.close();
        }

        if (!diff_found) {
        try {
            // Reset before the new queries so that, if one throws, the finally block does not
            // close the cursors from the first pass a second time.
            adnCursor = simCursor = null;
            //then compare the emails
            adnCursor = mResolver.query(rawContactAdnEmailsUri, ADN_EMAILS_PROJECTION, null, null, null);
            simCursor = mResolver.query(adnEmailsUri, ADN_EMAILS_PROJECTION, null, null, null);
            // The emails query returns one row per entry with emails, so a count difference means
            // some email was added or removed.
            if (adnCursor.getCount() != simCursor.getCount()) {
                Log.d("MakeSimDBService", "@@ 2nd Count is different break");
                doDeleteSimDB(opCode, simState, startId);
                return;
            }
            CursorJoiner joiner = new CursorJoiner(adnCursor, ADN_EMAILS_PROJECTION, simCursor, ADN_EMAILS_PROJECTION);
            int diffCount = 0;
            Iterator<CursorJoiner.Result> iterator = joiner.iterator();
            while (iterator.hasNext()) {
                 CursorJoiner.Result joinResult = iterator.next();
                 switch(joinResult) {
                      case LEFT:
                            diffCount++;
                            break;
                      case RIGHT:
                            diffCount++;
                            break;
                   }
                   if (diffCount > 0) {
                       diff_found = true;
                      break;
                   }
            }
        } finally {
            if (adnCursor != null)
                adnCursor.close();
            if (simCursor != null)
                simCursor.close();
        }
        }

        // Reached only when neither pass returned early; this is the single decision between
        // rewriting and finishing.
        if (diff_found) {
          Log.d("MakeSimDBService", "@@ diff found Goto delete");
          doDeleteSimDB(opCode, simState, startId);
        } else {
          doLastAction(opCode, simState, startId);
         }
    }

    /**
     * Wipes every SIM-account raw contact, then uses simState to choose the next step. ABSENT and
     * 6 (FDN on, ADN not editable) finish with the table empty, while 2, READY and 7 reimport from
     * the card.
     */
    private void doDeleteSimDB(int opCode, int simState, int startId) {

        long start = System.currentTimeMillis();
        mSimContactDelete.execute();
        long end = System.currentTimeMillis();
        Log.d("MakeSimDBService", "@@ db delete time : " + (end - start) + "msec");
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
               Log.d("MakeSimDBService",
                     "@@ doDeleteSimDB: SIM_STATE_ABSENT Go to Last action ");
               doLastAction(opCode, simState, startId);
               break;
            case 2: // SIM card changed
               Log.d("MakeSimDBService",
                          "@@ doDeleteSimDB: SIM_STATE_CHANGED Go to Write action ");
               doWriteSimDB(opCode, simState, startId);
               break;
            case TelephonyManager.SIM_STATE_READY:
                 Log.d("MakeSimDBService",
                        "@@ doDeleteSimDB: SIM_STATE_READY Go to Write action ");
                 doWriteSimDB(opCode, simState, startId);
                 break;
            case 7: // FDN disabled, ADN enabled
                Log.d("MakeSimDBService",
                         "@@ doDeleteSimDB: SIM_STATE_FDN_ADN_ABLED Go to Write action ");
                doWriteSimDB(opCode, simState, startId);
                break;
            case 6: // FDN enabled, ADN not editable
                Log.d("MakeSimDBService",
                        "@@ doDeleteSimDB: SIM_STATE_FDN_ADN_INABLED Go to last action ");
                doLastAction(opCode, simState, startId);
                break;
        }
    }

    /**
     * Resets the static import counters so that a failed earlier import does not carry over.
     */
    private void doWriteSimDB(int opCode, int simState, int startId) {
        mBatchCounter = 0;
        mLastOneBatchCount = 0;
        mImportFailed = false;
        // Needed here as well as in CompareAdnData because the card-changed path reaches this
        // method without going through CompareAdnData.
        while (!"1".equals(SystemProperties.get("ril.initPB")))  {
            synchronized (this) {
                try {
                   wait(5000);
                } catch (InterruptedException e) {
                }
            }
        }
        mCursor = mResolver.query(adnUri, ADN_PROJECTION, null, null, null);
        if (mCursor != null) {
              // The wake lock is held only around the import loop, so the CPU stays on while
              // batches are applied.
              mLastBatch = mCursor.getCount();
              Log.d("MakeSimDBService", "@@ WriteAllSimContactsThread mLastBatch = " + mLastBatch);
              mWakeLock.acquire();
              // Positions before the first row so the first moveToNext lands on row 0. The loop
              // stops as soon as a batch fails, and the rows after that are not imported.
              mCursor.moveToPosition(-1);
              while (!mImportFailed && mCursor.moveToNext()) {
                  actuallyImportOneSimContact(mCursor, mResolver, mAccount);
              }
              mWakeLock.release();
              mCursor.close();
        }
        // On failure SimDBReady is forced to 0 and the service stops without doLastAction, so
        // there is no change notification and no visibility restore; batches applied before the
        // failure stay in place.
        if (mImportFailed) {
            updateSimDBReady(0);
            doStopService(startId);
            return;
        }
        doLastAction(opCode, simState, startId);
    }


    /**
     * Adds one raw-contact insert and its data rows to mOperationList, then flushes when a batch
     * is full or the last card row is reached. The data rows refer back to the raw contact's
     * position in the list, so they receive its new id when the batch is applied.
     */
    private static void actuallyImportOneSimContact(Cursor cursor, ContentResolver resolver, Account account) {

        String name = cursor.getString(0);
        String phoneNumber = cursor.getString(1);
        String emailAddresses = cursor.getString(2);
        String index = cursor.getString(3);
        String[] emailAddressArray = null;
        if (!TextUtils.isEmpty(emailAddresses)) {
            // Emails arrive as one comma-separated string; for example, "a@x,b@y" becomes two
            // Email rows, and empty pieces are skipped below.
            emailAddressArray = emailAddresses.split(",");
        }

        // This position inside mOperationList is the back-reference target for the data rows; it
        // stays valid because the list is only cleared after applyBatch.
        final int rawContactInsertIndex = mOperationList.size();
        ContentProviderOperation.Builder builder =
                ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
                builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
                builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);
                // The card's adn_index is kept as the raw contact's sourceid, and is_sim marks the
                // row as coming from the card.
                builder.withValue("sourceid", index);
                builder.withValue("is_sim", 1);
          mOperationList.add(builder.build());


    if (!TextUtils.isEmpty(name)) {
        builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        builder.withValueBackReference(StructuredName.RAW_CONTACT_ID,
                rawContactInsertIndex);
        builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        builder.withValue(StructuredName.GIVEN_NAME, name); // the whole SIM name is stored as given name
        mOperationList.add(builder.build());
    }

    if (!TextUtils.isEmpty(phoneNumber)) {
        builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
        builder.withValueBackReference(Phone.RAW_CONTACT_ID,
                rawContactInsertIndex);
        builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        builder.withValue(Phone.TYPE, Phone.TYPE_MOBILE); // Now only mobile
        builder.withValue(Phone.NUMBER, phoneNumber);
        builder.withValue(Data.IS_PRIMARY, 1);
        mOperationList.add(builder.build());
    }

    if (emailAddressArray != null) {
        for (String emailAddress : emailAddressArray) {
            if (!TextUtils.isEmpty(emailAddress)) {
                builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
                // Phone.RAW_CONTACT_ID and Email.RAW_CONTACT_ID name the same Data column, so the
                // email row links to the same raw contact.
                builder.withValueBackReference(Phone.RAW_CONTACT_ID,
                        rawContactInsertIndex);
                builder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
                builder.withValue(Email.TYPE, Email.TYPE_HOME); // Now only home
                builder.withValue(Email.DATA, emailAddress);
                mOperationList.add(builder.build());
            }
        }
    }
        mBatchCounter++;
        mLastOneBatchCount++;

        // Flushes every 60 contacts and again at the last row. On an exception the list is still
        // cleared and mImportFailed stops the caller's loop; mBatchCounter is not reset in that
        // case because no further rows are read.
        if (mBatchCounter >= 60 || mLastOneBatchCount == mLastBatch) {
            try {
                resolver.applyBatch("com.android.contacts", mOperationList);
                mOperationList.clear();
                mBatchCounter = 0;
            } catch (RemoteException e) {
                Log.e("MakeSimDBService", String.format("%s: %s", e.toString(),
                        e.getMessage()));
                mOperationList.clear();
                mImportFailed = true;
            } catch (OperationApplicationException e) {
                Log.e("MakeSimDBService", String.format("%s: %s", e.toString(),
                        e.getMessage()));
                mOperationList.clear();
                mImportFailed = true;
            }
        }
    }

     /**
      * Runs only when airplane mode is switched on and then always finishes through doLastAction
      * with state 0.
      */
     private void doAirPlaneAction(int opCode, int startId) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        int isAirPlainDbUpdated = prefs.getInt("AIRPLANE_MODE_DB_UPDATED", 0);

        Log.d("MakeSimDBService", "@@ doAirPlaneAction : isAirPlainDbUpdated= "
                + isAirPlainDbUpdated);
        // The preference flag makes only the first airplane-on request hide the account and save
        // its visibility, so a repeat cannot overwrite the saved value with the hidden 0.
        if (isAirPlainDbUpdated == 0) {
            initSimStatus();
            preserveInitStatusForAirPlain();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("AIRPLANE_MODE_DB_UPDATED", 1);
            editor.commit();
        }
            doLastAction(opCode, 0, startId);
     }

      /**
       * Handles repeated PB-init requests without any sync: it only raises SimDBReady if needed
       * and stops.
       */
      private void doQueryAction(int opCode, int startId) {
        int settingValue = Settings.System.getInt(mResolver, "SimDBReady", 0);

        if (settingValue == 0) {
            updateSimDBReady(1);
        }
        doStopService(startId);
    }

     /**
      * A value of 1 records that SIM contacts were wiped because FDN made ADN not editable;
      * doCheckAdnAttribute reimports when it sees 1 with FDN off, and doLastAction writes 0 after
      * that.
      */
     private void updateAdnDeletedStatus(int val) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        Editor editor = prefs.edit();
        editor.putInt("fdn_on_adn_deleted", val);
        editor.commit();
    }


    /**
     * An ICC type of "2" is always editable; otherwise the answer comes from the ADN record size
     * reported by the simphonebook service.
     */
    private boolean isAdnEditable() {
        String iccType = SystemProperties.get("ril.ICC_TYPE");
        boolean isAdnEditable = true;

        // When the service is present and the call succeeds, a third size element greater than 0
        // gives val 1, and anything else gives val 0.
        if (iccType != null && iccType.equals("2")) {
            isAdnEditable = true;
        } else {
            int val = 0;
            try {
                IIccPhoneBook
                iccIpb = IIccPhoneBook.Stub.asInterface(ServiceManager
                                    .getService("simphonebook"));
                if (iccIpb != null) {
                    int[] adnSize = iccIpb.getAdnRecordsSize(0x6F3A /*EFADN*/);
                    val = (adnSize != null && adnSize.length > 2 && adnSize[2] > 0) ? 1 : 0;
                }
            } catch (RemoteException e) {
            } catch (SecurityException e) {
            }

            Log.d("MakeSimDBService", "@@ AdnEditalbe simStatus = " + val);
            /* bit 1 represents ADN file is editable or not
                 1: editable 0: not editable */
            int adnBit = val & 1;
            int adnValue = val & 4;
            // Since val is only 0 or 1, the result follows the third size element; for example,
            // {x, y, 250} gives editable, while a missing service or a RemoteException gives val 0
            // and not editable.
            switch (adnBit) {
            case 0:
                /* not editable */
                if (adnValue == 0) {
                    isAdnEditable = false;
                } else if (adnValue == 1) {
                    isAdnEditable = true;
                }
                break;
            case 1:
                isAdnEditable = true;
                break;
            default:
                  isAdnEditable = true;
                break;
            }
        }
        return isAdnEditable;
    }

    /**
     * First brings the AdnEditable setting in line with the card. Then, with FDN on and ADN not
     * editable, it saves the visibility, lowers SimDBReady and wipes the SIM contacts. With FDN
     * off after such a wipe, it compares with state 7, and the empty provider side then triggers a
     * reimport. Otherwise it just finishes.
     */
    private void doCheckAdnAttribute(int opCode, int startId) {
        boolean isFdnEnabled = isFDNEnabled();
        boolean isAdnEditable = isAdnEditable();
        int val = Settings.System.getInt(mResolver, "AdnEditable", 0);

        Log.d("MakeSimDBService", "@@ doCheckAdnAttribute isAdnEditable = "
                + isAdnEditable);
        if (isAdnEditable && (val != 1)) {
            updateAdnEditable(1);
        }  else if (!isAdnEditable && (val != 0)) {
            updateAdnEditable(0);
        }

        // Visibility is saved before the wipe so that the FDN-off path can restore it in
        // doLastAction.
        if (isFdnEnabled) {
          if (!isAdnEditable) {
            updateAdnDeletedStatus(1);
            preserveInitStatusForFDN();
            int settingValue = Settings.System.getInt(mResolver, "SimDBReady", 0);
            Log.d("MakeSimDBService", "@@ doCheckAdnAttribute settingValue(FDNEnable) = " + settingValue);
            if (settingValue == 1) {
                    updateSimDBReady(0);
            }
            doDeleteSimDB(opCode, 6 /* FDN enabled, ADN not editable */, startId);
          } else {
             doLastAction(opCode, TelephonyManager.SIM_STATE_READY, startId);
          }
        } else {
            //To check if while FDN On Adn Contacts are removed
            int isAdnDeleted = PreferenceManager
                    .getDefaultSharedPreferences(getApplicationContext())
                    .getInt("fdn_on_adn_deleted", 0);

            Log.d("MakeSimDBService", "@@ doCheckAdnAttribute isAdnDeleted = "
                    + isAdnDeleted);
            // Only a wipe recorded earlier leads to a reimport here; otherwise FDN being off needs
            // no database change.
            if (isAdnDeleted == 1) {
                int settingValue1 = Settings.System.getInt(mResolver, "SimDBReady", 0);
                if (settingValue1 == 1) {
                    updateSimDBReady(0);
                }
                CompareAdnData(opCode, 7 /* FDN disabled, ADN enabled */, startId);
            } else {
                doLastAction(opCode, TelephonyManager.SIM_STATE_READY, startId);
            }
            }
    }

    /**
     * Saves the SIM account visibility under the FDN key; doLastAction for OP_FDN_CHANGED restores
     * it when the value is 1, and a missing key defaults to 1.
     */
    private void preserveInitStatusForFDN() {
        SharedPreferences pref;
        long initVal = getSimAccountStatus();
        pref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        Editor edit = pref.edit();
        edit.putLong("fdn_init_sim_status", initVal);
        edit.commit();
    }

    /**
     * Asks the phoneext service whether FDN is enabled; a RemoteException leaves the result false.
     */
    private boolean isFDNEnabled() {
         boolean isEnabled = false;
         try {
             com.android.internal.telephony.ITelephonyExt phone =
                        com.android.internal.telephony.ITelephonyExt.Stub.asInterface(
                        ServiceManager.checkService("phoneext"));
             isEnabled = phone.isSimFDNEnabled();
         } catch (RemoteException ex) {
            //no fallback
         }
         return isEnabled;
    }

    /**
     * Saves the visibility under the SAP key; doLastAction for OP_BT_SAP_SERVICE restores it when
     * the value is 1.
     */
    private void preserveInitStatusForSAP() {
        SharedPreferences pref;
        long initVal = getSimAccountStatus();
        pref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        Editor edit = pref.edit();
        edit.putLong("sap_init_sim_status", initVal);
        edit.commit();
    }

    /**
     * The connected path passes state 0, which equals SIM_STATE_UNKNOWN, so doLastAction skips its
     * restore block; the restore only happens after disconnect, once the init sync finishes with a
     * real state.
     */
    private  void doBtSapAction(int opCode, int startId, boolean isConnected) {
        if (isConnected) {
            preserveInitStatusForSAP();
            updateSettingStatus(0);
            doLastAction(opCode, 0, startId);
        } else {
          // value of isconnected is false, meaning SAP operations has ended and restore
          // back to the existing state.
          doInitAction(opCode, startId, 0);
        }
    }

    /**
     * Writes AdnEditable only when it differs from the card's current editability, so unchanged
     * values cause no settings write.
     */
    private void checkAndUpdateAdnEditable() {
        boolean isEditable = isAdnEditable();
        int ival = Settings.System.getInt(mResolver, "AdnEditable", 0);
        Log.d("MakeSimDBService", "@@ checkAndUpdateAdnEditable : setting value = " + ival);
        if (isEditable && (ival != 1)) {
            updateAdnEditable(1);
        } else if (!isEditable && (ival != 0)) {
            updateAdnEditable(0);
        }
    }

    /**
     * Common tail of every sync path. If SimDBReady was 0, it sets it to 1, plans a change
     * notification and, for an unknown state, sends the unknown-ready broadcast. Then it runs
     * op-specific restores and stops the service for startId.
     */
    private void doLastAction(int opCode, int simState, int startId) {
        int notify = 0;
        int val = Settings.System.getInt(mResolver, "SimDBReady", 0);
        Log.d("MakeSimDBService", "@@ doLastAction : settingValue= " + val);
        Log.d("MakeSimDBService",
                "@@ doLastAction : simState = " + simState + " opCode =" + opCode);
        // The broadcast and the notification only happen when the flag moves from 0 to 1, so
        // requests that find it already 1 do neither.
        if (val == 0) {
            updateSimDBReady(1);
            notify = 1;
            if (simState == TelephonyManager.SIM_STATE_UNKNOWN) {
                Intent intent = new Intent("com.samsung.intent.action.SIMDB_UNKNOWN_READY");
                sendBroadcast(intent);
            }
        }
        switch(opCode) {
            // PB init also refreshes the AdnEditable flag and may start the photo service.
            case OP_PB_INIT_COMPLETE:
                checkAndUpdateAdnEditable();
                initContacts();
                break;
            // On a real refresh after an airplane-mode change, it restores the visibility saved
            // under the airplane key and clears the change flag.
            case OP_SIM_REFRESHED:
                if (simState != TelephonyManager.SIM_STATE_UNKNOWN) {
                    /* This condition is for Air Plane Mode condition when Sim is refreshed
                    we need to keep track of AIRPLAIN and SIM status */
                    SharedPreferences pref =
                      PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    int isAirPlainDbStatusChanged = pref
                      .getInt("AIRPLANE_MODE_CHANGED", 0);
                    if (isAirPlainDbStatusChanged == 1) {
                        long airplainSimStaus = 0;
                        // A missing key defaults to 1, so visibility is restored as visible;
                        // restoring sets notify to 0, which skips the notifyChange below.
                        airplainSimStaus = pref.getLong("airplain_init_sim_tatus", 1);
                        Log.d("MakeSimDBService", "@@ 7777 initStatus = " + airplainSimStaus);
                        if (airplainSimStaus == 1) {
                            updateSettingStatus(airplainSimStaus);
                            notify = 0;
                        }
                        Editor edi =  pref.edit();
                        edi.putInt("AIRPLANE_MODE_CHANGED", 0);
                        edi.commit();
                    }
                }
                checkAndUpdateAdnEditable();
                break;
            case OP_FDN_CHANGED:
                // Only state 7 (FDN turned off and the contacts reimported) clears the deleted
                // marker and restores the FDN-saved visibility; a READY finish leaves both as they
                // are.
                if (simState == 7 /* FDN disabled, ADN enabled */) {
                    updateAdnDeletedStatus(0);
                    long initstatus = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext())
                            .getLong("fdn_init_sim_status", 1);
                    Log.d("MakeSimDBService", "@@ 6666 initStatus = " + initstatus);
                      if (initstatus == 1) {
                          updateSettingStatus(initstatus);
                          notify = 0;
                      }
                }
                break;
            // The default shares this body, and the break keeps it from running into the SAP case
            // below; switch cases match by value, so their order does not matter.
            case OP_AIRPLANE_CHANGED:
            default:
                checkAndUpdateAdnEditable();
                break;
            // Restores the SAP-saved visibility only for a real state, which means after
            // disconnect; see doBtSapAction.
            case OP_BT_SAP_SERVICE:
                if (simState != TelephonyManager.SIM_STATE_UNKNOWN) {
                    long initstatus = (PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext()))
                            .getLong("sap_init_sim_status", 1);
                    Log.d("MakeSimDBService", "@@ 5555 initStatus = " + initstatus);
                    if (initstatus == 1) {
                        updateSettingStatus(initstatus);
                        notify = 0;
                    }
                }
                checkAndUpdateAdnEditable();
                break;
        }

        // notifyChange on the authority URI tells contact observers to reload after SimDBReady
        // first becomes 1.
        if (notify == 1) {
            Log.d("MakeSimDBService", "@@  NOTIFY !!");
            getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null, false);
        }
        doStopService(startId);
    }

    /**
     * stopSelfResult only stops the service when startId is the latest one received, so a newer
     * queued request keeps it running.
     */
    private void doStopService(int startId) {
        stopSelfResult(startId);
    }

    /**
     * Starts SnsPhotoService only when at least one photo data row has a photo file id; any
     * exception is logged and the cursor is always closed.
     */
    private void initContacts() {
        Cursor c = null;
        try {
            // start the photo service only if there are stored contact photos
            c = mResolver.query(ContactsContract.Data.CONTENT_URI, new String[] {Photo._ID, Photo.PHOTO_FILE_ID},
                    Photo.PHOTO_FILE_ID + " IS NOT NULL AND mimetype = 'vnd.android.cursor.item/photo'",
                    null, null);
            if (c != null) {
                if (c.getCount() > 0) {
                    Log.d("MakeSimDBService", "@@ initContacts : startservice start");
                    Intent i = new Intent(this, SnsPhotoService.class);
                    startService(i);
                    Log.d("MakeSimDBService", "@@ initContacts : startservice end");
                }
            }
        } catch (Exception e) {
            Log.e("MakeSimDBService", "exception in MakeSimDBService.initContacts()",e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Waits until the worker thread has published its looper, quits it so run() returns, and
     * closes the shared delete statement.
     */
    @Override
    public void onDestroy() {
        Log.d("MakeSimDBService", "@@ onDestory");

        while (mServiceLooper == null) {
            synchronized(this) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
        // quit drops any messages still queued, so requests not yet handled are not run.
        mServiceLooper.quit();
        if (mSimContactDelete != null) {
            mSimContactDelete.close();
        }
    }

}
