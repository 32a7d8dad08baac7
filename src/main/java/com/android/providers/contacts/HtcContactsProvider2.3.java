package com.android.providers.contacts;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.HtcContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import com.android.internal.telephony.IccContract;
import com.android.providers.contacts.HtcUtils.DefaultContactUtils;
import com.android.providers.contacts.HtcUtils.NotificationUtils;
import com.android.providers.contacts.HtcUtils.Utils;
import com.htc.util.contacts.SNLinkUtils;
import java.util.ArrayList;

@SuppressWarnings("unused")
public class HtcContactsProvider2 extends CContactsProvider2 {

    private static final UriMatcher sHtcUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private QueryHandler mHandler;
    private boolean mIsSIMLoadedOnce = false;
    private Handler mMessageHandler;
    private SharedPreferences mPrefs;
    private SQLiteStatement mQueryRecordNumByContactId;
    private int mSimContactsCount = -1;

    final boolean REMOVE_REDUNDENT;
    final boolean ALL_MESSAGE_FILTER_DATA_ADDRESS;
    final String DATA_JOIN_RAW_CONTACTS_GROUPS_MIMETYPE;
    final String GROUP_MEMBER_QUERY;

    private boolean mIsCreateReady;
    private ContactsDatabaseHelper mOpenHelper;
    private HtcCustomOpenHelper mHtcOpenHelper;
    private byte[] facebookIconForThumbnailData;
    private Bitmap mbmFiconForLarge;
    private BroadcastReceiver mSocialNetworkSyncFinishReciever;
    private IntentFilter mSNSyncFinishFilter;
    private SQLiteStatement mQueryMimetypeCountByTypeByRawContactId;

    private final Runnable mRunnableCheckMergedFacebookLargeContactPhotoEnd;
    private final Runnable mRunnableCheckFacebookWithPhoneLargeContactPhotoEnd;
    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_facebook;
    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_flickr;
    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_twitter;
    private final Runnable mRunnableInsertSocialNetworkSmallContactPhotoEnd_plurk;

    private Handler mTaskHandler;
    private boolean mTestSyncToNetwork;

    public HtcContactsProvider2() {
        REMOVE_REDUNDENT = true;
        ALL_MESSAGE_FILTER_DATA_ADDRESS = true;
        DATA_JOIN_RAW_CONTACTS_GROUPS_MIMETYPE = "data  JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) JOIN groups ON (groups._id = data.data1)  JOIN mimetypes ON ( mimetypes._id = data.mimetype_id) ";
        GROUP_MEMBER_QUERY = "  SELECT  contact_id as _id    FROM data join raw_contacts on ( data.mimetype_id = %d AND raw_contacts._id = data.raw_contact_id) join groups on ( groups._id = data.data1)    WHERE title = %s  ";
        mIsCreateReady = false;
        mOpenHelper = null;
        mHtcOpenHelper = null;
        facebookIconForThumbnailData = null;
        mbmFiconForLarge = null;
        mSocialNetworkSyncFinishReciever = null;
        mSNSyncFinishFilter = null;
        mQueryMimetypeCountByTypeByRawContactId = null;

        // Chain of social network photo tasks: merged facebook photos -> facebook with phone -> small photos
        mRunnableCheckMergedFacebookLargeContactPhotoEnd = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableCheckMergedFacebookLargeContactPhotoEnd run");
                checkFacebookWithPhoneLargeContactPhoto();
            }
        };
        mRunnableCheckFacebookWithPhoneLargeContactPhotoEnd = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableCheckFacebookWithPhoneLargeContactPhotoEnd run");
                insertSocialNetworkSmallContactPhoto("facebook");
            }
        };
        mRunnableInsertSocialNetworkSmallContactPhotoEnd_facebook = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableInsertSocialNetworkSmallContactPhotoEnd_facebook run");
                Intent intent = new Intent("anddroid.intent.action.FAVORITE_CHANGE");
                intent.putExtra("facebook_update_photo_done", true);
                getContext().sendBroadcast(intent);
            }
        };
        mRunnableInsertSocialNetworkSmallContactPhotoEnd_flickr = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableInsertSocialNetworkSmallContactPhotoEnd_flickr run");
                Intent intent = new Intent("anddroid.intent.action.FAVORITE_CHANGE");
                intent.putExtra("flickr_update_photo_done", true);
                getContext().sendBroadcast(intent);
            }
        };
        mRunnableInsertSocialNetworkSmallContactPhotoEnd_twitter = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableInsertSocialNetworkSmallContactPhotoEnd_twitter run");
                Intent intent = new Intent("anddroid.intent.action.FAVORITE_CHANGE");
                intent.putExtra("twitter_update_photo_done", true);
                getContext().sendBroadcast(intent);
            }
        };
        mRunnableInsertSocialNetworkSmallContactPhotoEnd_plurk = new Runnable() {
            @Override
            public void run() {
                Log.d("HtcContactsProvider2", "mRunnableInsertSocialNetworkSmallContactPhotoEnd_plurk run");
                Intent intent = new Intent("anddroid.intent.action.FAVORITE_CHANGE");
                intent.putExtra("plurk_update_photo_done", true);
                getContext().sendBroadcast(intent);
            }
        };

        mTaskHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1000:
                        // Force a sync of a single account if it syncs automatically
                        if (msg.obj != null) {
                            Account acc = (Account) msg.obj;
                            if (ContentResolver.getSyncAutomatically(acc, "com.android.contacts")) {
                                Bundle b = new Bundle();
                                b.putBoolean("force", true);
                                ContentResolver.requestSync(acc, "com.android.contacts", b);
                                Log.i("SyncTest", "Set sync start for account: " + acc.name + "/" + acc.type
                                        + ", authority: com.android.contacts");
                            }
                        }
                        break;
                    case 1001:
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            @Override
                            public boolean queueIdle() {
                                startHandler();
                                if (mMessageHandler.hasMessages(37)) {
                                    mMessageHandler.removeMessages(37);
                                }
                                mMessageHandler.sendEmptyMessageDelayed(40, 5000L);
                                return false;
                            }
                        });
                        break;
                    case 1002:
                        if (msg.obj != null) {
                            Account acc = (Account) msg.obj;
                            startHandler();
                            Message message = mMessageHandler.obtainMessage(41, new Account(acc.name, acc.type));
                            if (mMessageHandler.hasMessages(37)) {
                                mMessageHandler.removeMessages(37);
                            }
                            mMessageHandler.sendMessage(message);
                        }
                        break;
                    case 1003:
                        // Force a sync of every listed account that syncs automatically
                        if (msg.obj != null) {
                            @SuppressWarnings("unchecked")
                            ArrayList<Account> accountList = (ArrayList<Account>) msg.obj;
                            for (Account acc : accountList) {
                                if (ContentResolver.getSyncAutomatically(acc, "com.android.contacts")) {
                                    Bundle b = new Bundle();
                                    b.putBoolean("force", true);
                                    ContentResolver.requestSync(acc, "com.android.contacts", b);
                                    Log.i("SyncTest", "Start syncing account: " + acc.name + "/" + acc.type
                                            + ", authority: com.android.contacts");
                                }
                            }
                        }
                        break;
                    case 1004:
                        // Insert the default contact once, tracked in the contacts app preferences
                        try {
                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                                    getContext().createPackageContext("com.android.htccontacts", 1));
                            if (prefs != null && !prefs.getBoolean("default_contact_initialized", false)) {
                                DefaultContactUtils.insertDefaultContact(getContext().getContentResolver(),
                                        getContext().getResources());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("default_contact_initialized", true);
                                editor.apply();
                            }
                        } catch (PackageManager.NameNotFoundException nnfe) {
                            Log.w("HtcContactsProvider2", "handle MSG_CREATE_DEFAULT_CONTACT", nnfe);
                        }
                        break;
                    case 1005:
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            @Override
                            public boolean queueIdle() {
                                startHandler();
                                if (mMessageHandler.hasMessages(37)) {
                                    mMessageHandler.removeMessages(37);
                                }
                                mMessageHandler.sendEmptyMessageDelayed(48, 1000L);
                                return false;
                            }
                        });
                        break;
                    case 1006:
                        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                            @Override
                            public boolean queueIdle() {
                                startHandler();
                                if (mMessageHandler.hasMessages(37)) {
                                    mMessageHandler.removeMessages(37);
                                }
                                if (mMessageHandler.hasMessages(49)) {
                                    mMessageHandler.removeMessages(49);
                                }
                                mMessageHandler.sendEmptyMessageDelayed(49, 0L);
                                return false;
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
        };
        mTestSyncToNetwork = false;
    }

    @Override
    protected Account getDefaultAccount() {
        Account account = super.getDefaultAccount();

        // Fall back to a virtual account when there is no default account
        if (null == account) {
            account = new Account("pcsc", "com.htc.android.pcsc");
        }
        return account;
    }

    @SuppressWarnings("unused")
    @Override
    public boolean onCreate() {
        Log.i("HtcContactsProvider2", "ContactsProvider onCreate E");

        // init SIM related functions
        initSIMContactsRelatedFunctions();

        boolean result = super.onCreate();
        mOpenHelper = getDatabaseHelper(getContext());

        if (mOpenHelper instanceof COpenHelper ) {
          try{
          mHtcOpenHelper =(HtcCustomOpenHelper) ((COpenHelper)mOpenHelper).getOpenHelperAdapterForName("HtcContacts").getDatabaseHelper();
          }catch(Exception e) {
              Log.e("HtcContactsProvider2","Unable to retrieve HtcCustomOpenHelper instance !!",e);

          }
        }

        NotificationUtils.init(getContext());
        updateNotification();

        // start tasks only after the database is initialized
        mTaskHandler.sendEmptyMessage(1001);

        initSocialNetworkSyncFinishReciever();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        mTaskHandler.sendEmptyMessage(1004);

        mTaskHandler.sendEmptyMessage(1005);
        mTaskHandler.sendEmptyMessage(1006);

        broadcastContactsDbReadyIntent();

        autoUpdateGroupDisplayName();

        mIsCreateReady = true;

        Log.i("HtcContactsProvider2", "ContactsProvider onCreate X");

        return result;
    }

    private void updatePrefs(String prefsName, int value) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt(prefsName, value);
        editor.apply();
    }

    private void setLoginIdForSNAcoount(SQLiteDatabase db) {
        long facebook_mimetype_id = mDbHelper.getMimeTypeId("com.htc.socialnetwork.facebook/login");
        long flickr_mimetype_id = mDbHelper.getMimeTypeId("com.htc.socialnetwork.flickr/login");
        long plurk_mimetype_id = mDbHelper.getMimeTypeId("com.htc.socialnetwork.plurk/login");
        long twitter_mimetype_id = mDbHelper.getMimeTypeId("com.htc.htctwitter/login");
        Log.d("NOTE", "setLoginIdForSNAcoount: " + facebook_mimetype_id + ":" + flickr_mimetype_id + ":" + plurk_mimetype_id + ":" + twitter_mimetype_id);

        String selection = "mimetype_id" + " = " + facebook_mimetype_id
                + " OR " + "mimetype_id" + " = " + flickr_mimetype_id
                + " OR " + "mimetype_id" + " = " + plurk_mimetype_id
                + " OR " + "mimetype_id" + " = " + twitter_mimetype_id;

        Cursor c = db.query("data", new String[]{ "mimetype_id", "data.data1"},
                    selection, null, null, null, null);

        if(c != null)
        {
            while(c.moveToNext())
            {
                long type = c.getLong(0);
                String loginId = c.getString(1);
                if( type == facebook_mimetype_id)
                {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.facebook", loginId);
                }
                else if (type == flickr_mimetype_id)
                {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.flickr", loginId);
                }
                else if (type == plurk_mimetype_id)
                {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.plurk", loginId);
                }
                else if (type == twitter_mimetype_id)
                {
                    SNLinkUtils.setLoginId("com.htc.htctwitter", loginId);
                }
            }
            c.close();
        }
    }

    public void initSIMContactsRelatedFunctions() {
        Context context = getContext();
        mHandler = new QueryHandler(context.getContentResolver());

        BroadcastReceiver simPbkReady = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("ss");
                    if (Utils.SpeedDial.SUPPORT_UPDATE_SIM
                            && "IMSI".equals(state))
                    {
                            Utils.SpeedDial.updateForSimChanged(getContext(),getTelephonyManager());
                    }
                    else if (state.equals("LOADED")) {
                        if (!mIsSIMLoadedOnce) {
                            try {
                                Log.d("HtcContactsProvider2", "INTENT_VALUE_SIM_LOADED");
                                requerySimContacts(0L);
                            } catch (SQLiteFullException e) {
                                Log.w("HtcContactsProvider2", "onReceive", e);
                            } catch (SQLiteException fe) {
                                Log.w("HtcContactsProvider2", fe);
                            }
                        }
                    }
                } else if ("android.intent.action.SIM_REFRESH".equals(action)) {
                    mIsSIMLoadedOnce = false;
                } else if ("android.intent.action.SIM_FILE_UPDATE".equals(action)) {
                    // 28474 is the ADN elementary file
                    int efId = intent.getIntExtra("extra", -1);
                    if (28474 == efId) {
                        mIsSIMLoadedOnce = false;
                        requerySimContacts(0L);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter("android.intent.action.SIM_STATE_CHANGED");
        filter.addAction("android.intent.action.SIM_REFRESH");
        filter.addAction("android.intent.action.SIM_FILE_UPDATE");

        context.registerReceiver(simPbkReady, filter);

    }

    private void requerySimContacts(long lDelayMillis)
    {
       mSimContactsCount = -1;
       if (0 < lDelayMillis) {
           mHandler.sendEmptyMessageDelayed(1000, lDelayMillis);
       } else {
           mHandler.sendEmptyMessage(1000);
       }
    }

    @SuppressWarnings("unused")
    @Override
    protected Uri insertInTransaction(Uri uri, ContentValues values) {
        final int match = sHtcUriMatcher.match(uri);
        switch (match) {
            case 17004: {
                long rowID = mDb.insert("blocked_number", "number", values);
                Uri result = ContentUris.withAppendedId(HtcContactsContract.BLOCKED_NUMBER.CONTENT_URI, rowID);
                mNotifyDialerScheduler.notifyModifyContact(-1L);
                return result;
            }
            case 17003: {
                mDb.delete("blacklist_password", null, null);
                long rowID = mDb.insert("blacklist_password", "password", values);
                Uri result = ContentUris.withAppendedId(HtcContactsContract.BLACKLIST_PASSWORD.CONTENT_URI, rowID);
                return result;
            }
            case 18001: {
                ContentValues newValues = new ContentValues(values);
                long rowID = mDb.insert("ip_dial", "number", newValues);
                Uri result = ContentUris.withAppendedId(uri, rowID);
                return result;
            }
            case 60001: {
                long rowID = mDb.insert("suggest_exception", null, values);
                Uri result = ContentUris.withAppendedId( HtcContactsContract.SuggestException.CONTENT_URI,  rowID);
                return result;
            }
            case 17005: {
                long contact_id = ContentUris.parseId(uri);
                // Look up the SIM record number of the contact
                mQueryRecordNumByContactId.bindLong(1, contact_id);
                long recordNum = -1;
                try {
                    recordNum = mQueryRecordNumByContactId.simpleQueryForLong();
                } catch (SQLiteDoneException e) {
                    // no SIM record for this contact
                }
                String SimSerialNumber = ((TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE)).getSimSerialNumber();
                if (recordNum > 0 && !TextUtils.isEmpty(SimSerialNumber)) {
                    ContentValues values1 = new ContentValues();
                    values1.put("serial_number", SimSerialNumber);
                    values1.put("record_number", recordNum);
                    long rowID = mDb.insert("blocked_sim_contact", null, values1);
                    Uri result = ContentUris.withAppendedId(HtcContactsContract.BLOCKED_SIM.CONTENT_URI, rowID);
                    return result;
                }
             }
            case 100017: {
                Log.d("HtcContactsProvider2","insertInTransaction CREATE_MYCONTACT_IF_NOT_EXISTS");
                long lMyContactRawId = HtcCustomOpenHelper.createMyContactIfNotExists(mDb);
                Log.d("HtcContactsProvider2","insertInTransaction CREATE_MYCONTACT_IF_NOT_EXISTS lMyContactRawId: " + lMyContactRawId);
                Uri result = ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI,lMyContactRawId);
                return result;
            }
            case 110006:
                Log.d("SIM", "start import all");
                String accoutName =  values.getAsString("account_name");
                String accountType = values.getAsString("account_type");
                Account account = new Account(accoutName,accountType);
                mHandler.startQuery(100,account, IccContract.IccPhonebook.CONTENT_URI, IccContract.IccPhonebook.COLUMN_NAMES, null, null, null);
                return null;

        }
        Uri parentUri = super.insertInTransaction(convertToParentAuthority(uri), values);
        return convertFromParentAuthority(parentUri);
    }

}
