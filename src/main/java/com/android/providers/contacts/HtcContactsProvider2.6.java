package com.android.providers.contacts;

import android.accounts.Account;
import android.app.ActivityManagerNative;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import com.android.providers.contacts.HtcUtils.BuildUtils;
import com.android.providers.contacts.HtcUtils.NotificationUtils;
import com.android.providers.contacts.HtcUtils.ThumbnailUtils;
import com.htc.util.contacts.ContactsUtility;
import java.util.ArrayList;

public class HtcContactsProvider2 extends CContactsProvider2 {

    private static final UriMatcher sHtcUriMatcher = new UriMatcher(-1);
    private final static boolean bCrossLinkedContactNameSearch = IsEnableCrossLinkedContactNameFilter();

    private HtcCustomOpenHelper mHtcOpenHelper;

    private Handler mMessageHandler;

    private SharedPreferences mPrefs;

    boolean mSyncToNetwork = false;

    private BroadcastReceiver mSocialNetworkSyncFinishReciever;
    private IntentFilter mSNSyncFinishFilter;

    private final Runnable mRunnableCheckFacebookWithPhoneLargeContactPhotoEnd;

    private boolean mTestSyncToNetwork;


    private String filterMessageMailCandidate(Uri uri, String selection,
            SQLiteDatabase db, int match, String limit) {
            final String filterKey = uri.getLastPathSegment();

            long mimetypeId = getMimetypeIdByType("vnd.android.cursor.item/phone_v2");
            long mailmimetypeId = getMimetypeIdByType("vnd.android.cursor.item/email_v2");

            final StringBuffer sb = new StringBuffer();
            if (bCrossLinkedContactNameSearch) {
                appendFilterNameSQL(sb, filterKey, "contacts._id", "contacts.display_name");
            }
            else {
            appendFilterNameSQL(sb, filterKey, "name_raw_contact_id", "contacts.display_name");
            }
            String where = sb.toString();
            String whereData = ContactsUtility.getFiltePrefixrWhereStirng("data1", filterKey);
            String remove_redundent = " GROUP BY contacts._id, data1  ";
            String sqlStringPhone = null;
            String sqlStringMail = null;
            String sqlString = null;
            long meProfileCid = -1;
            Bundle bundle = HtcCustomOpenHelper.getMyContactIds(db);
            if (bundle != null && bundle.containsKey("_id")) {
                meProfileCid = bundle.getLong("_id", -1);
            }
            // Leaves the user's own profile contact out of the candidates
            String filterMyprofile = "";
            if (meProfileCid > 0) {
                 filterMyprofile = "raw_contacts._id <> " + meProfileCid;
            }

            sqlStringPhone = new StringBuilder()
                .append("   SELECT contacts.display_name as display_name , data._id as _id , data1, data2, data3,  raw_contacts.contact_id as contact_id , ")
                .append(DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/phone_v2")).append("  as mimetype ")
                .append("   FROM  contacts join raw_contacts  ON ( raw_contacts.contact_id = contacts._id ) join data  on (data.raw_contact_id = raw_contacts._id) ")
                .append("   WHERE mimetype_id = ").append(mimetypeId)
                .append("   AND  ( ( ").append(where).append(" )  OR  (  ").append(whereData).append(" ) )")
                .append("  AND ").append(filterMyprofile).append(remove_redundent)
                    .append("    ORDER BY contacts.display_name COLLATE LOCALIZED ASC ")
                    .toString();

            if (match == 130025 && selection != null && !"".equals(selection)) {

                sqlStringMail = new StringBuilder()
                    .append("   SELECT contacts.display_name as display_name , data._id as _id, data1, data2, data3 , raw_contacts.contact_id as contact_id , ")
                    .append(DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/email_v2")).append("  as mimetype ")
                    .append("   FROM  contacts join raw_contacts ON ( raw_contacts.contact_id = contacts._id ) join data  on (data.raw_contact_id = raw_contacts._id) ")
                    .append("   WHERE mimetype_id = ").append(mailmimetypeId)
                    .append("   AND  ( ( ").append(where).append(" )  OR  (  ").append(whereData).append(" ) )")
                    .append("  AND ").append(filterMyprofile).append(" AND (").append(selection).append(") ").append(remove_redundent).append("    ORDER BY ")
                    .append(getCommonContactsSortOrder())
                    .toString();
            } else {
                sqlStringMail = new StringBuilder()
                    .append("   SELECT contacts.display_name as display_name , data._id as _id, data1, data2, data3 , raw_contacts.contact_id as contact_id , ")
                    .append(DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/email_v2")).append("  as mimetype ")
                    .append("   FROM  contacts join raw_contacts ON ( raw_contacts.contact_id = contacts._id ) join data  on (data.raw_contact_id = raw_contacts._id) ")
                    .append("   WHERE mimetype_id = ").append(mailmimetypeId)
                    .append("   AND  ( ( ").append(where).append(" )  OR  (  ").append(whereData).append(" ) )")
                    .append("  AND ").append(filterMyprofile).append(remove_redundent).append("    ORDER BY ")
                    .append(getCommonContactsSortOrder())
                    .toString();
            }
            if (match == 130025) {
                sqlString = new StringBuilder()
                    .append("  SELECT display_name, _id, data1, data2, data3 , mimetype , contact_id   ")
                    .append(" FROM (")
                    .append(sqlStringMail)
                    .append(" ) ").toString();
            } else {
                String limitstr = "";
                if (limit != null) {
                    limitstr = new StringBuilder().append(" LIMIT ")
                        .append(limit).append(" ").toString();
                }

                sqlString = new StringBuilder()
                    .append("  SELECT * FROM (SELECT display_name, _id , data1, data2, data3 , mimetype , contact_id   ")
                    .append("FROM (")
                    .append(sqlStringPhone)
                    .append(limitstr)
                    .append(" ) ")
                    .append("  UNION ALL")
                    .append("  SELECT display_name, _id, data1, data2, data3 , mimetype , contact_id  ")
                    .append("  FROM (")
                    .append(sqlStringMail)
                    .append(limitstr)
                    .append(" )) ")
                    .append(limitstr).toString();
            }
            return sqlString;
    }

    protected void notifyChange() {
        super.notifyChange();
        mSyncToNetwork = false;
    }

    boolean isSyncToNetwork() {
        return mTestSyncToNetwork;
    }

    private static String projectionString(String cloumn, String projection) {
        return cloumn + " AS " + projection;
    }
    private void appendAccountFromParameter(SQLiteQueryBuilder qb, Uri uri) {
        String accountName = uri.getQueryParameter("account_name");
        String accountType = uri.getQueryParameter("account_type");

        if (!TextUtils.isEmpty(accountName)) {
            qb.appendWhere(
                    "account_name="
                    + DatabaseUtils.sqlEscapeString(accountName) + " AND "
                    + "account_type="
                    + DatabaseUtils.sqlEscapeString(accountType));
        } else {
            qb.appendWhere("1");
        }
    }

    protected void notifyChange(boolean syncToNetwork) {
        mTestSyncToNetwork = (mSyncToNetwork | syncToNetwork);

        mNotifyDialerScheduler.pendingBaseNofication(mTestSyncToNetwork);
    }

    public String getType(Uri uri) {
        int match = sHtcUriMatcher.match(uri);
        switch (match) {
        case 10000 :
            return "vnd.android.cursor.dir/group";
        case 10001 :
            return "vnd.android.cursor.item/group";
        case 80000 :
            return "vnd.android.cursor.dir/phone_lookup";
        case 100012 :
            return "vnd.android.cursor.dir/htc_phone_lookup";
        case 110002 :
            return "vnd.android.cursor.dir/contacts_sim";
        case 110003 :
            return "vnd.android.cursor.item/contacts_sim";
        case 150000 :
            return "vnd.android.cursor.item/unknown";
        case 18001 :
            return "vnd.android.cursor.dir/contact_ip_dial";
        case 113003:
            return "vnd.android.cursor.item/group_name_summary";
        case 129001 :
            return "vnd.android.cursor.dir/contact_speed_dial";
        case 129002 :
            return "vnd.android.cursor.item/contact_speed_dial";
        case 129003 :
            return "vnd.android.cursor.item/contact_speed_dial-location";
        case 100015 :
            return "vnd.android.cursor.dir/phone_equall";
        case 114001 :
            return "vnd.android.cursor.dir/thumbnails_sequence";
        case 114002 :
            return "vnd.android.cursor.item/thumbnails_sequence";
        case 114003 :
            return "vnd.android.cursor.item/thumbnails_sequence-raw_contact";
        default :
            return super.getType(uri);
        }
    }

    protected int updateContactOptions(long contactId, ContentValues values) {

        mValues.clear();

        ContactsDatabaseHelper.copyStringValue(mValues, "custom_ringtone", values, "custom_ringtone");
        ContactsDatabaseHelper.copyLongValue(mValues, "send_to_voicemail", values, "send_to_voicemail");
        ContactsDatabaseHelper.copyLongValue(mValues, "last_time_contacted", values, "last_time_contacted");
        ContactsDatabaseHelper.copyLongValue(mValues, "times_contacted", values, "times_contacted");
        ContactsDatabaseHelper.copyLongValue(mValues, "starred", values, "starred");
        String DefaultAction = values.getAsString("default_action");

        int count = 0;

        if (mValues.size() != 0 || DefaultAction != null) {
            if (mValues.containsKey("starred")) {
                mValues.put("dirty", 1);
            }

            if (mValues.size() > 0) {
                mDbHelper.getWritableDatabase().update("raw_contacts", mValues, "contact_id=" + contactId, null);
            }

            // The contacts row additionally takes the default action
            mValues.clear();
            ContactsDatabaseHelper.copyStringValue(mValues, "custom_ringtone", values, "custom_ringtone");
            ContactsDatabaseHelper.copyLongValue(mValues, "send_to_voicemail", values, "send_to_voicemail");
            ContactsDatabaseHelper.copyLongValue(mValues, "last_time_contacted", values, "last_time_contacted");
            ContactsDatabaseHelper.copyLongValue(mValues, "times_contacted", values, "times_contacted");
            ContactsDatabaseHelper.copyLongValue(mValues, "starred", values, "starred");
            ContactsDatabaseHelper.copyStringValue(mValues, "default_action", values, "default_action");
            count = mDbHelper.getWritableDatabase().update("contacts", mValues, "_id=" + contactId, null);
            if (count > 0) {
                 mNotifyDialerScheduler.notifyModifyContact(contactId);
            }
        }

        return count;
    }

    protected String getContactView(boolean excludeRestrictedData) {
        return mHtcOpenHelper.getContactView(excludeRestrictedData);
    }

    private Uri convertAuthority(Uri url, String from, String to) {
        return (url != null) ? Uri.parse(url.toString().replaceFirst(from, to)) : null;
    }

    private Uri convertToParentAuthority(Uri url) {
        return convertAuthority(url, ContactsContract.AUTHORITY, ContactsContract.AUTHORITY);
    }

    private Uri convertFromParentAuthority(Uri url) {
        return convertAuthority(url, ContactsContract.AUTHORITY, ContactsContract.AUTHORITY);
    }

    /*
     * super primary
     */
    private void setQueryContactWithData(SQLiteQueryBuilder qb, Uri uri){
        final StringBuffer whereBuffer = new StringBuffer();

        whereBuffer.append("contact_id IS NOT NULL ");
        whereBuffer.append(" AND ");
        whereBuffer.append(" ( ");
        whereBuffer.append("is_super_primary <> 0 ");
        whereBuffer.append(" ) ");

        ContactsDatabaseHelper mHelper = ContactsDatabaseHelper.getInstance(this.getContext());
        qb.setTables(mHelper.getDataView() + " data");
        qb.appendWhere(whereBuffer.toString());
    }

    public void broadcastContactsDbReadyIntent(){
        ActivityManagerNative.broadcastStickyIntent(new Intent("android.intent.action.CONTACTS_DB_READY"),null);
    }

    public void broadcastSimContactsReadyIntent(){
        ActivityManagerNative.broadcastStickyIntent(new Intent("android.intent.action.SIM_CONTACTS_DB_READY"),null);
    }

    public void updateNotification() {
        if (!BuildUtils.OpenSense.isOpenSenseEnabled()) {
            NotificationUtils.updateNotification(1);
        }
        else {
            NotificationUtils.updateNotification(3);
        }
    }

    private ArrayList<String> queryBlockedSimContactRecordNumbers(SQLiteDatabase db, String serialNumber) {
        final ArrayList<String> result = new ArrayList<String>();
        Cursor cursor = db.query("blocked_sim_contact", null,
                        "serial_number = ?", new String[] { String.valueOf(serialNumber) }, null,
                        null, null);
        if (cursor != null) {
            String strBlockRecord = null;
            while (cursor.moveToNext()) {
                strBlockRecord = cursor.getString(cursor.getColumnIndex("record_number"));
                result.add(strBlockRecord);
            }
            cursor.close();
        }

        return result;
    }

    private int updateSpeedDial(Uri uri, ContentValues values) {
        String rowId = uri.getLastPathSegment();
        return mDb.update("speed_dial", values, "_id = ?", new String[] { rowId });
    }

    protected long insertGroup(Uri uri, ContentValues values, boolean callerIsSyncAdapter) {

        mValues.clear();
        mValues.putAll(values);
        final Account account = resolveAccount(uri, mValues);
        int visible_values = mPrefs.getInt("Display google group contact", -1);
        if (visible_values == -1) {
            updatePrefs("Display google group contact", 1);
            visible_values = mPrefs.getInt("Display google group contact", -1);
        }

        if (account != null && account.type.equals("com.google")) {
            values.put("group_visible", visible_values);
        } else if ((!values.containsKey("account_type")) || values.getAsString("account_type") == null) {

        } else if (values.getAsString("account_type").equals("com.google")) {
            values.put("group_visible", visible_values);
        } else {
            // Other accounts take the visibility of their ungrouped contacts
            String accountType = values.getAsString("account_type");
            Cursor cursor = mDb.query("settings", new String[] {
                "account_type", "ungrouped_visible"
            }, "account_type IS NOT NULL ", null, null, null, null);
            String strType = null;
            if (cursor != null && cursor.moveToFirst()) {
                for (cursor.moveToFirst(); ;) {
                    strType = cursor.getString(0);
                    if (strType != null && strType.equals(accountType)) {
                        values.put("group_visible", cursor.getInt(1));
                        break;
                    }
                    if (!cursor.moveToNext()) {
                        break;
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        }

        String title = values.getAsString("title");
        if (values.containsKey("title") && !TextUtils.isEmpty(title)) {
            String display_title = ContactsUtility.getDisplayGroupName(getContext(), title);
            if (display_title != null) {
                 values.put("display_title", display_title);
            }
        }
        values.put("sortorder", com.htc.provider.ContactsContract.Groups.getDefaultGroupOrder(title));

        long group_id = super.insertGroup(uri, values, callerIsSyncAdapter);
        if (group_id > 0) {
            final byte[] photo = values.getAsByteArray("photo");
            if (photo != null && photo.length > 0) {
                ThumbnailUtils.GroupThumbnail.updateGroupThumbnailFileWithResize(getContext(), title, photo);
            }

        }

        return group_id;
    }

    protected int updateGroups(Uri uri, ContentValues values, String selectionWithId, String[] selectionArgs, boolean callerIsSyncAdapter) {

        if (values.containsKey("account_type")
                && "com.google".equals(values.getAsString("account_type"))
                && values.getAsInteger("group_visible") != null) {
            updatePrefs("Display google group contact", values.getAsInteger("group_visible"));
        }

        if (values.containsKey("title")) {
            String title = values.getAsString("title");
            if (TextUtils.isEmpty(title)) {
            } else {
                String display_title = ContactsUtility.getDisplayGroupName(getContext(), title);
                if (display_title != null) {
                     values.put("display_title", display_title);
                }
            }
        }

        return super.updateGroups(uri, values, selectionWithId, selectionArgs, callerIsSyncAdapter);
    }

    private void initSocialNetworkSyncFinishReciever(){
        Log.d("HtcContactsProvider2","initSocialNetworkSyncFinishReciever");
        if (mSNSyncFinishFilter == null)
            mSNSyncFinishFilter = new IntentFilter("com.htc.opensense.provider.intent.ACTION_SYNC_CONTACTS");
        if (mSocialNetworkSyncFinishReciever == null)
            mSocialNetworkSyncFinishReciever = new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d("HtcContactsProvider2","onReceive of initSocialNetworkSyncFinishReciever");
                    if (intent == null || !intent.getBooleanExtra("com.htc.opensense.provider.intent.EXTRA_RESULT", false) )
                        return;

                    String sType = intent.getStringExtra("com.htc.opensense.provider.intent.EXTRA_ACCOUNT_TYPE");
                    if (TextUtils.isEmpty(sType))
                        return;

                    Log.d("HtcContactsProvider2","onReceive of initSocialNetworkSyncFinishReciever sType: " + sType);

                    if ("com.htc.socialnetwork.facebook".equals(sType)){
                        checkMergedFacebookLargeContactPhoto();
                    }else if ("com.htc.socialnetwork.flickr".equals(sType)){
                        insertSocialNetworkSmallContactPhoto("flickr");
                    }else if ("com.htc.htctwitter".equals(sType)){
                        insertSocialNetworkSmallContactPhoto("twitter");
                    }else if ("com.htc.socialnetwork.plurk".equals(sType)){
                        insertSocialNetworkSmallContactPhoto("plurk");
                    }
                }
            };

        getContext().registerReceiver(mSocialNetworkSyncFinishReciever, mSNSyncFinishFilter);
    }

    private void checkMergedFacebookLargeContactPhoto(){
        Log.d("HtcContactsProvider2","checkMergedFacebookLargeContactPhoto");
        startHandler();
        ensureFacebookIconForThumbnailData();
        ensureFacebookIconForLarge();
        mMessageHandler.removeMessages(37);
        mMessageHandler.sendEmptyMessage(42);
        mMessageHandler.sendEmptyMessage(46);
        mMessageHandler.sendEmptyMessageDelayed(37, 5000);
    }

    private void doCheckMergedFacebookLargeContactPhoto(){
        Log.d("HtcContactsProvider2","doCheckMergedFacebookLargeContactPhoto");
        Cursor cursor = null;

        // Contacts that join a Facebook raw contact with a non social network one
        cursor = mDbHelper.getReadableDatabase().rawQuery(
                "SELECT DISTINCT facebook_contact_id.contact_id"
                        + " FROM ( SELECT contact_id"
                        + " FROM raw_contacts WHERE account_type"
                        + " = ?) AS "
                        + "facebook_contact_id"
                        + " INNER JOIN " + "( SELECT contact_id"
                        + " FROM raw_contacts WHERE account_type"
                        + " <> ? AND account_type <> ?"
                        + ") AS non_socialnetwork_contact_id "
                        + "ON facebook_contact_id.contact_id"
                        + " = " + "non_socialnetwork_contact_id."
                        + "contact_id",
                        new String[]{
                        "com.htc.socialnetwork.facebook",
                        "com.htc.socialnetwork.facebook",
                        "com.htc.socialnetwork.flickr"
                         });
        if (cursor != null) {
            Log.d("HtcContactsProvider2","doCheckMergedFacebookLargeContactPhoto cursor.getCount(): " + cursor.getCount());
            long contactid = -1;
            Context context = getContext();
            while (cursor.moveToNext()) {
               contactid = cursor.getLong(0);
               ContactsUtility.handleSocialNetworkLargePhoto(context, contactid);
            }
            cursor.close();
        }
    }

    private void checkFacebookWithPhoneLargeContactPhoto(){
        Log.d("HtcContactsProvider2","checkFacebookWithPhoneLargeContactPhoto");
        startHandler();
        ensureFacebookIconForThumbnailData();
        ensureFacebookIconForLarge();
        mMessageHandler.removeMessages(37);
        mMessageHandler.sendEmptyMessage(43);
        Message msg = Message.obtain(mMessageHandler, mRunnableCheckFacebookWithPhoneLargeContactPhotoEnd);
        msg.what = 44;
        mMessageHandler.sendMessage(msg);
        mMessageHandler.sendEmptyMessageDelayed(37, 5000);
    }

}
