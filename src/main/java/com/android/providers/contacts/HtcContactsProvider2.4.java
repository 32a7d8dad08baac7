package com.android.providers.contacts;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Handler;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import com.android.providers.contacts.HtcUtils.ThumbnailUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Provider that handles its own URI codes through sHtcUriMatcher and passes every unmatched URI to
 * the parent, after converting it with convertToParentAuthority.
 */
public class HtcContactsProvider2 extends CContactsProvider2 {

    private static final UriMatcher sHtcUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private ContactsDatabaseHelper mOpenHelper;
    private SQLiteStatement mQueryRecordNumByContactId;
    boolean mSyncToNetwork = false;
    private Handler mTaskHandler;
    private static int accountCount;

    @Override
    protected int deleteInTransaction(Uri uri, String selection,
            String[] selectionArgs) {
        int count;
        switch (sHtcUriMatcher.match(uri)) {
            case 17003:
                count = mDb.delete("blacklist_password", selection, selectionArgs);
                break;
            case 18001:
                count = mDb.delete("ip_dial", selection, selectionArgs);
                break;
            case 60001:
                count = mDb.delete("suggest_exception", selection, selectionArgs);
                break;
            //delete a group together with its memberships
            case 113001:
                long groupId = ContentUris.parseId(uri);
                long groupMembershipMimetypeId = mOpenHelper.getMimeTypeId("vnd.android.cursor.item/group_membership");
                // Memberships store the group _id in data1. They are removed before the group row
                // so that no membership is left pointing at a deleted id.
                mDb.delete("data", "mimetype_id" + "=" + groupMembershipMimetypeId + " AND " + "data1" + "=" + groupId, null);
                count = mDb.delete("groups", "_id=" + groupId, null);
                break;
            //delete data row of group_membership type.
            case 113005:
                HashMap<String, String> mProjectionMap = new HashMap();
                mProjectionMap.put("_id", "data._id" + " as " + "_id");
                mProjectionMap.put("mimetype", "mimetype");
                mProjectionMap.put("raw_contact_id", "raw_contact_id");
                mProjectionMap.put("data1", "data1");
                // The groups join matches only group_membership rows, where data1 holds the group
                // id. This lets the selection filter on group columns.
                String tables = "data JOIN mimetypes ON (data.mimetype_id = mimetypes._id) JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id)" + " LEFT OUTER JOIN packages ON (" + "data" + "." + "package_id" + " = " + "packages" + "." + "_id" + ") " + "LEFT OUTER JOIN groups   ON (mimetypes.mimetype='vnd.android.cursor.item/group_membership'       AND groups._id = data.data1) ";
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables(tables);
                Cursor c = qb.query(mDb, ContactsProvider2.DataDeleteQuery.CONCRETE_COLUMNS, selection, selectionArgs, null, null, null, null);
                ContactsProvider2.DataRowHandler handler = getDataRowHandler("vnd.android.cursor.item/group_membership");
                count = 0;
                if (c != null) {
                    try {
                        while (c.moveToNext()) {
                            // Index 2 of CONCRETE_COLUMNS is read as the raw contact id.
                            // Reordering that array would mark the wrong contact dirty.
                            long rawContactId = c.getLong(2);
                            // The raw contact is marked dirty before its membership row goes, so
                            // sync sees the change.
                            setRawContactDirty(rawContactId);
                            count += handler.delete(mDb, c);
                        }
                    } finally {
                        c.close();
                    }
                }
                if (count > 0) {
                    boolean z;
                    boolean callerIsSyncAdapter = readBooleanQueryParameter(uri, "caller_is_syncadapter", false);
                    if (callerIsSyncAdapter) {
                        z = false;
                    } else {
                        z = true;
                    }
                    // Network sync is requested only for changes made outside a sync adapter, so
                    // adapter writes are not echoed back. The |= keeps an earlier request alive.
                    mSyncToNetwork |= z;
                }
                break;
            //delete all group memberships of a raw contact
            case 113002:
                long contactId = ContentUris.parseId(uri);
                long groupmidetypeId = mOpenHelper.getMimeTypeId("vnd.android.cursor.item/group_membership");
                count = mDb.delete("data", "mimetype_id" + "=" + groupmidetypeId + " AND " + "raw_contact_id" + "=" + contactId, null);
                break;
            //delete non-system groups outside DeviceOnly and their thumbnails.
            case 113007:
                count = 0;
                Uri deleteUri = ContactsContract.Groups.CONTENT_URI;
                String GROUP_THUMBNAIL_COL_ID = "_id";
                String GROUP_THUMBNAIL_COL_TITLE = "title";
                String GROUP_THUMBNAIL_COL_ACCOUNT_TYPE = "account_type";
                String GROUP_THUMBNAIL_COL_ACCOUNT_SYSTEM_ID = "system_id";
                HashSet<String> deleteSet = new HashSet();
                Cursor c_delete = mDb.query("groups",
                        new String[]{GROUP_THUMBNAIL_COL_ID, GROUP_THUMBNAIL_COL_TITLE, GROUP_THUMBNAIL_COL_ACCOUNT_TYPE, GROUP_THUMBNAIL_COL_ACCOUNT_SYSTEM_ID},
                        selection, selectionArgs, null, null, null);
                boolean isForceDelete = false;
                try {
                    while (c_delete.moveToNext()) {
                        String system_id = c_delete.getString(3);
                        String account_type = c_delete.getString(2);
                        String title = c_delete.getString(1);
                        // Only groups with no system_id outside the DeviceOnly account are
                        // deleted, and a null account_type counts as not DeviceOnly. Matching rows
                        // that fail this test are skipped and not counted.
                        if (system_id == null && (account_type == null || !account_type.equals("DeviceOnly"))) {
                            if (title != null) {
                                // A set keeps one entry per title, so each thumbnail file is
                                // removed once even if several deleted groups share a title.
                                // Groups with a null title have no file to remove.
                                deleteSet.add(title);
                            }
                            int number = deleteGroup(deleteUri, c_delete.getLong(0), isForceDelete);
                            count += number;
                        }
                    }
                } finally {
                    c_delete.close();
                }
                // Thumbnail files are removed only after the cursor is closed and all group rows
                // are deleted.
                for (String deleteName : deleteSet) {
                    ThumbnailUtils.GroupThumbnail.deleteGroupThumbnail(getContext(), deleteName);
                }
                if (count > 0) {
                    boolean callerIsSyncAdapter_delete = readBooleanQueryParameter(uri, "caller_is_syncadapter", false);
                    boolean z2 = callerIsSyncAdapter_delete ? false : true;
                    mSyncToNetwork |= z2;
                }
                break;
            case 140001:
                count = mDb.delete("event_instance", selection, selectionArgs);
                break;
            case 140002:
                long eventContactId = ContentUris.parseId(uri);
                // A non-positive contact id removes nothing and returns 0.
                if (eventContactId <= 0 ) {
                    count = 0;
                    break;
                }
                String instanceSelection;
                if (!TextUtils.isEmpty(selection)) {
                    // The caller's selection is wrapped in parentheses so that an OR inside it
                    // cannot escape the contact restriction. The LEFT JOINs give a null contact_id
                    // to instances whose data row or raw contact is gone, so such instances never
                    // match.
                    instanceSelection = "(" + selection + ") AND _id" + " IN (SELECT " + "event_instance" + "._id FROM " + "event_instance" + " LEFT JOIN " + "data" + " ON " + "event_instance" + "." + "data_ref_id" + "=" + "data" + "._id" + " LEFT JOIN " + "raw_contacts" + " ON " + "data" + "." + "raw_contact_id" + "=" + "raw_contacts" + "._id" + " WHERE " + "raw_contacts" + "." + "contact_id" + "=" + eventContactId + ")";
                } else {
                    instanceSelection = "_id" + " IN (SELECT " + "event_instance" + "._id FROM " + "event_instance" + " LEFT JOIN " + "data" + " ON " + "event_instance" + "." + "data_ref_id" + "=" + "data" + "._id" + " LEFT JOIN " + "raw_contacts" + " ON " + "data" + "." + "raw_contact_id" + "=" + "raw_contacts" + "._id" + " WHERE " + "raw_contacts" + "." + "contact_id" + "=" + eventContactId + ")";
                }
                count = mDb.delete("event_instance", instanceSelection, selectionArgs);
                // The notification is refreshed only when some instance row actually changed.
                if (count > 0) {
                    updateNotification();
                }
                break;
            case 17004:
                // The dialer is told about the change with -1 before the delete runs, even when no
                // row is removed.
                mNotifyDialerScheduler.notifyModifyContact(-1);
                count = mDb.delete("blocked_number", selection, selectionArgs);
                break;
            case 17005:
                long contact_id = ContentUris.parseId(uri);
                mQueryRecordNumByContactId.bindLong(1, contact_id);
                long record_number = -1;
                try {
                    // When no row matches, SQLiteDoneException is thrown and record_number stays
                    // -1, so nothing is deleted.
                    record_number = mQueryRecordNumByContactId.simpleQueryForLong();
                } catch (SQLiteDoneException e) {
                }
                TelephonyManager Tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                String serial_number = Tm.getSimSerialNumber();
                // A row is deleted only with a positive record number and a readable SIM serial.
                // Otherwise the count is 0 and entries for other SIMs are left alone.
                if (record_number > 0 && !TextUtils.isEmpty(serial_number)) {
                    count = mDb.delete("blocked_sim_contact", new StringBuilder("serial_number").append(" = '").append(serial_number).append("' AND ").append("record_number").append(" = ").append(record_number).toString(), null);
                    break;
                }
                count = 0;
                break;
            default:
                count = super.deleteInTransaction(convertToParentAuthority(uri), selection, selectionArgs);
                break;
        }
        return count;
    }

    @Override
    protected int updateInTransaction(Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        int count = 0;
        int match = sHtcUriMatcher.match(uri);
        // Read once here for all cases. It is used only by the favorite case below.
        boolean callerIsSyncAdapter = readBooleanQueryParameter(uri, "caller_is_syncadapter", false);
        switch (match) {
            case 100007:
                //update contact table need notify dialer.
                long contact_id_notify = ContentUris.parseId(uri);
                count = mDb.update("contacts", values, new StringBuilder("_id").append("=").append(contact_id_notify).toString(), null);
                // The dialer is notified only when the contact row really changed.
                if (count > 0) {
                    mNotifyDialerScheduler.notifyModifyContact(contact_id_notify);
                    break;
                }
                break;
            case 129001:
                mDb.update("speed_dial", values, selection, null);
                break;
            case 129002:
                count = updateSpeedDial(uri, values);
                break;
            case 140001:
                count = mDb.update("event_instance", values, selection, selectionArgs);
                break;
            case 140002:
                long mEventContactId = ContentUris.parseId(uri);
                if (mEventContactId <= 0) {
                    count = 0;
                    break;
                }
                String updateInstanceSelection;
                if (!TextUtils.isEmpty(selection)) {
                    updateInstanceSelection = "(" + selection + ") AND " + "_id" + " IN (SELECT " + "event_instance" + "._id FROM " + "event_instance" + " LEFT JOIN " + "data" + " ON " + "event_instance" + "." + "data_ref_id" + "=" + "data" + "._id" + " LEFT JOIN " + "raw_contacts" + " ON " + "data" + "." + "raw_contact_id" + "=" + "raw_contacts" + "._id " + "WHERE " + "raw_contacts" + "." + "contact_id" + "=" + mEventContactId + ")";
                } else {
                    updateInstanceSelection = "_id" + " IN (SELECT " + "event_instance" + "._id FROM " + "event_instance" + " LEFT JOIN " + "data" + " ON " + "event_instance" + "." + "data_ref_id" + "=" + "data" + "._id" + " LEFT JOIN " + "raw_contacts" + " ON " + "data" + "." + "raw_contact_id" + "=" + "raw_contacts" + "._id " + "WHERE " + "raw_contacts" + "." + "contact_id" + "=" + mEventContactId + ")";
                }
                count = mDb.update("event_instance", values, updateInstanceSelection, selectionArgs);
                if (count > 0) {
                    updateNotification();
                }
                break;
            case 100014:
                count = setContactsAsFavorite(uri, values, selection, selectionArgs);
                if (count > 0) {
                    mSyncToNetwork |= callerIsSyncAdapter ? false : true;
                }
                break;
            case 100010:
                // Reports one row changed without touching the database.
                count = 1;
                break;
            //update group thumbnail
            case 113007:
                String newTitle = values.getAsString("title");
                byte[] newPhoto = values.getAsByteArray("photo");
                if (values.containsKey("photo") || values.containsKey("title")) {
                    // Grouping by title visits each distinct title once, so groups sharing a title
                    // cause one file operation, not several.
                    Cursor titleCursor = mDb.query("groups", new String[]{"title"}, selection, selectionArgs, "title", null, null);
                    if (titleCursor != null) {
                        try {
                            while (titleCursor.moveToNext()) {
                                String groupTitle = titleCursor.getString(0);
                                // The thumbnail file is keyed by title, so it is renamed before
                                // any photo is written. The photo then lands under the new name. A
                                // null newTitle leaves the name as it is.
                                if (!(newTitle == null || newTitle.equals(groupTitle))) {
                                    ThumbnailUtils.GroupThumbnail.renameThumbnailFile(getContext(), groupTitle, newTitle);
                                    groupTitle = newTitle;
                                }
                                if (values.containsKey("photo")) {
                                    // A null or zero-length photo removes the thumbnail instead of
                                    // writing an empty one.
                                    if (newPhoto != null && newPhoto.length != 0) {
                                        ThumbnailUtils.GroupThumbnail.updateGroupThumbnailFileWithResize(getContext(), groupTitle, newPhoto);
                                    } else {
                                        ThumbnailUtils.GroupThumbnail.deleteGroupThumbnail(getContext(), groupTitle);
                                    }
                                }
                            }
                        } finally {
                            titleCursor.close();
                        }
                    }
                }
                // File changes above happen before the group rows are updated. The same values are
                // then applied through updateGroups.
                count = updateGroups(ContactsContract.Groups.CONTENT_URI, values, selection, selectionArgs, false);
                break;
            case 113011:
                String mFavoriteGroupTitle = "Favorite_8656150684447252476_6727701920173350445";
                ContentValues favoriteGroupValue = new ContentValues();
                if (values.containsKey("photo")) {
                    newPhoto = values.getAsByteArray("photo");
                    favoriteGroupValue.put("photo", newPhoto);
                    // Only the fixed favorite group row of the given account name with type
                    // DeviceOnly is updated. Both literals are escaped.
                    mDb.update("groups", favoriteGroupValue, "title = " + DatabaseUtils.sqlEscapeString(mFavoriteGroupTitle) + "  AND " + "account_name" + " = " + DatabaseUtils.sqlEscapeString("HTC") + "  AND " + "account_type" + " = " + DatabaseUtils.sqlEscapeString("DeviceOnly"), null);
                }
                if (values.containsKey("photo")) {
                    newPhoto = values.getAsByteArray("photo");
                    if (newPhoto == null || newPhoto.length == 0) {
                        ThumbnailUtils.GroupThumbnail.deleteGroupThumbnail(getContext(), mFavoriteGroupTitle);
                    } else {
                        ThumbnailUtils.GroupThumbnail.updateGroupThumbnailFileWithResize(getContext(), mFavoriteGroupTitle, newPhoto);
                    }
                }
                // Returns 1 even when values holds no photo and nothing was changed.
                count = 1;
                break;
            default:
                count = super.updateInTransaction(convertToParentAuthority(uri), values,
                        selection, selectionArgs);
                break;
        }
        return count;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {
        ArrayList<Account> accontList = new ArrayList();
        for (Account acc : accounts) {
            // Only com.google accounts are collected and checked. Other types go to the parent
            // unchanged.
            if (acc.type.equals("com.google")) {
                accontList.add(new Account(acc.name, acc.type));
                int issynble = ContentResolver.getIsSyncable(acc, "com.android.contacts");
                Log.i("SyncTest", "'" + acc.name + "' type:" + acc.type + "/" + "com.android.contacts" + " isSyncable: " + issynble);
                // A syncable state of -1 means it has not been set yet, so message 1002 is posted
                // after one second to handle that account.
                if (issynble == -1) {
                    mTaskHandler.sendMessageDelayed(mTaskHandler.obtainMessage(1002, new Account(acc.name, acc.type)), 1000);
                }
            }
        }
        // The parent runs after the scan, so the delayed messages are queued first.
        super.onAccountsUpdated(accounts);
        int newCount = accounts.length;
        Log.i("SyncTest", "Account count - old: " + accountCount + ", new: " + newCount);
        // accountCount is static and starts at 0, so the first call with any account schedules
        // message 1003. Removing accounts only lowers the stored count. The list sent with the
        // message holds only com.google accounts.
        if (newCount > accountCount) {
            mTaskHandler.sendMessageDelayed(mTaskHandler.obtainMessage(1003, accontList), 5000L);
        }
        accountCount = newCount;
    }
}
