package com.android.providers.contacts;

import android.accounts.Account;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Message;
import android.provider.HtcContactsContract;
import android.text.TextUtils;
import android.util.Log;
import com.android.providers.contacts.HtcUtils.ImportSimUtils;
import com.htc.util.contacts.ContactsUtility;
import com.htc.util.contacts.SNLinkUtils;
import java.util.Calendar;

/**
 * Adds handlers for extra data row types; several of them keep state outside the database in step
 * with the rows they write.
 */
public class HtcContactsProvider2 extends CContactsProvider2 {
    private Handler mMessageHandler;
    private Object querySimLock = new Object();
    private QuerySIMDataThread queryThread = null;

    private class QueryHandler extends AsyncQueryHandler {

        public QueryHandler(ContentResolver cr) {
            super(cr);
        }

        private static final int MESSAGE_REQUERY_SIM_CONTACTS = 1000;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_REQUERY_SIM_CONTACTS: {
                    Log.d("HtcContactsProvider2", "MESSAGE_REQUERY_SIM_CONTACTS");
                    // querySimLock guards queryThread, so only one SIM query thread is started at
                    // a time. A repeated message while one exists lowers that thread's try count
                    // instead of starting another.
                    synchronized (querySimLock) {
                        if (null == queryThread) {
                            // to avoid multiple threads querying sim at the same time.
                            queryThread = new QuerySIMDataThread();
                            queryThread.start();
                        } else {
                            queryThread.decreaseTryCount();
                            Log.d("HtcContactsProvider2", "a query sim thread is running, decrease the try count to " + queryThread.getTryCount());
                        }
                    }
                }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            Log.d("HtcContactsProvider2", "onQueryComplete: " + token);
            int count = 0;
            ContentResolver resolver = getContext().getContentResolver();
            if (100 == token) {
                count = ImportSimUtils.importAllSim((Account) cookie, resolver, cursor);
                if (null != cursor && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            // Observers of the import URI are notified only when at least one contact was
            // imported. Passing false means the change is not pushed to sync.
            if (count > 0) {
                resolver.notifyChange(HtcContactsContract.SIMContacts.CONTENT_IMPORT_ALL_URI, null, false);
            }
        }
    }

    /**
     * Keeps rows in "event_instance" (linked by data_ref_id) in step with each event data row.
     */
    protected class HtcEventDataRowHandler extends CustomDataRowHandler {
        public HtcEventDataRowHandler() {
            super("vnd.android.cursor.item/htc_event_v2");
        }

        /**
         * Changes to event rows never ask for the contact to be re-aggregated.
         */
        public boolean isAggregationRequired() {
            return false;
        }

        /**
         * dataId is a long, so the where clause is always a plain number. updateNotification runs
         * even when no instance row matched.
         */
        private int deleteInstance(SQLiteDatabase db, long dataId) {
            int result = db.delete("event_instance", "data_ref_id=" + dataId, null);
            updateNotification();
            return result;
        }

        /**
         * Splits the millisecond time in data4 into year (data12), month (data13) and day of month
         * (data14). It uses the device's default time zone, so the same instant can give a
         * different day on devices set to other zones. Calendar.MONTH is zero-based, so March is
         * stored as 2. Nothing is written when data4 is absent or null.
         */
        private void parseDateValues(ContentValues values) {
            Long time = values.getAsLong("data4");
            if (time != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(time);
                values.put("data12", cal.get(Calendar.YEAR));
                values.put("data13", cal.get(Calendar.MONTH));
                values.put("data14", cal.get(Calendar.DAY_OF_MONTH));

                Log.v("HtcContactsProvider2", " cal day: " + cal.get(Calendar.DAY_OF_MONTH));
                Log.v("HtcContactsProvider2", " cal hour: " + cal.get(Calendar.HOUR_OF_DAY));
                Log.v("HtcContactsProvider2", " cal hour: " + cal.getTimeZone().getID());
            }
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values,
                boolean callerIsSyncAdapter) {
            // The date is derived only when the caller supplies neither data13 nor data14.
            // Supplying either one skips derivation entirely, including data12.
            if (!values.containsKey("data13") && !values.containsKey("data14")) {
                parseDateValues(values);
            }
            // The instance row needs the new data id, so the base insert must come first.
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            insertInstance(db, dataId, values);
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c,
                boolean callerIsSyncAdapter) {
            if (!values.containsKey("data13") && !values.containsKey("data14")) {
                parseDateValues(values);
            }

            // The base result is not checked, and this method always returns true.
            super.update(db, values, c, callerIsSyncAdapter);

            // Column 0 of the cursor is read as the data id here and in delete. Existing instances
            // are dropped and rebuilt from the new values.
            long dataId = c.getLong(0);
            deleteInstance(db, dataId);
            insertInstance(db, dataId, values);

            return true;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            // The data id is read from the cursor after the base delete, then its instance rows
            // are removed.
            int numDeleted = super.delete(db, c);
            long dataId = c.getLong(0);
            deleteInstance(db, dataId);
            return numDeleted;
        }
    }

    /**
     * Mirrors the active login id in data1 into SNLinkUtils. A null or empty data1 leaves the
     * stored id unchanged.
     */
    protected class HtcTwitterLoginDataRowHandler extends CustomDataRowHandler {
        public HtcTwitterLoginDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcTwitterLoginDataRowHandler insert rawContactId " + rawContactId);
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                Log.d("HtcContactsProvider2", "HtcTwitterLoginDataRowHandler insert sActiveUserId " + sActiveUserId);
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.htctwitter", sActiveUserId);
                }
            }
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcTwitterLoginDataRowHandler update ");
            super.update(db, values, c, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.htctwitter", sActiveUserId);
                }
            }
            return true;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcTwitterLoginDataRowHandler delete ");
            int numDeleted = super.delete(db, c);
            // The stored login id is cleared only when a row was actually deleted.
            if (numDeleted > 0) {
                SNLinkUtils.removeLoginId("com.htc.htctwitter");
            }
            return numDeleted;
        }
    }

    protected class HtcPlurkLoginDataRowHandler extends CustomDataRowHandler {
        public HtcPlurkLoginDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcPlurkLoginDataRowHandler insert rawContactId " + rawContactId);
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                Log.d("HtcContactsProvider2", "HtcPlurkLoginDataRowHandler insert sActiveUserId " + sActiveUserId);
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.plurk", sActiveUserId);
                }
            }
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcPlurkLoginDataRowHandler update ");
            super.update(db, values, c, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.plurk", sActiveUserId);
                }
            }
            return true;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcPlurkLoginDataRowHandler delete ");
            int numDeleted = super.delete(db, c);
            if (numDeleted > 0) {
                SNLinkUtils.removeLoginId("com.htc.socialnetwork.plurk");
            }
            return numDeleted;
        }
    }

    protected class HtcFlickrLoginDataRowHandler extends CustomDataRowHandler {
        public HtcFlickrLoginDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFlickrLoginDataRowHandler insert rawContactId " + rawContactId);
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                Log.d("HtcContactsProvider2", "HtcFlickrLoginDataRowHandler insert sActiveUserId " + sActiveUserId);
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.flickr", sActiveUserId);
                }
            }
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFlickrLoginDataRowHandler update ");
            super.update(db, values, c, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.flickr", sActiveUserId);
                }
            }
            return true;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcFlickrLoginDataRowHandler delete ");
            int numDeleted = super.delete(db, c);
            if (numDeleted > 0) {
                SNLinkUtils.removeLoginId("com.htc.socialnetwork.flickr");
            }
            return numDeleted;
        }
    }

    /**
     * Works like the other login handlers. A delete that removes rows also schedules handler
     * messages.
     */
    protected class HtcFacebookLoginDataRowHandler extends CustomDataRowHandler {
        public HtcFacebookLoginDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFacebookLoginDataRowHandler insert rawContactId " + rawContactId);
            long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                Log.d("HtcContactsProvider2", "HtcFacebookLoginDataRowHandler insert sActiveUserId " + sActiveUserId);
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.facebook", sActiveUserId);
                }
            }
            return dataId;
        }

        @Override
        public boolean update(SQLiteDatabase db, ContentValues values, Cursor c, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFacebookLoginDataRowHandler update ");
            super.update(db, values, c, callerIsSyncAdapter);
            if (values.containsKey("data1")) {
                final String sActiveUserId = values.getAsString("data1");
                if (!TextUtils.isEmpty(sActiveUserId)) {
                    SNLinkUtils.setLoginId("com.htc.socialnetwork.facebook", sActiveUserId);
                }
            }
            return true;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcFacebookLoginDataRowHandler delete ");
            int numDeleted = super.delete(db, c);
            if (numDeleted > 0) {
                SNLinkUtils.removeLoginId("com.htc.socialnetwork.facebook");
                Log.d("HtcContactsProvider2", "HtcFacebookLoginDataRowHandler numDeleted: " + numDeleted);
                // startHandler runs first because mMessageHandler is used on the next lines.
                startHandler();
                // Any pending 0x25 is dropped and reposted 6000 ms later. Several deletes in a row
                // therefore produce one 0x25, 6 seconds after the last delete. 0x26 is posted each
                // time, 1000 ms later.
                mMessageHandler.removeMessages(0x25);
                mMessageHandler.sendEmptyMessageDelayed(0x26, 1000);
                mMessageHandler.sendEmptyMessageDelayed(0x25, 6000);
            }
            return numDeleted;
        }
    }

    /**
     * Small avatar rows first go through socialNetworkSmallAvatorUrlInsert. A return of -1 means
     * that call did not handle the row, so the normal insert is used.
     */
    protected class HtcPlurkPhotoSmallDataRowHandler extends CustomDataRowHandler {
        public HtcPlurkPhotoSmallDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcPlurkPhotoSmallDataRowHandler insert rawContactId " + rawContactId);
            long lHandledId = socialNetworkSmallAvatorUrlInsert(getContext(), db, rawContactId, values, "com.htc.socialnetwork.plurk/smallavatar");
            if (-1 == lHandledId) {
                long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
                Log.d("HtcContactsProvider2", "HtcPlurkPhotoSmallDataRowHandler insert normal dataId " + dataId);
                lHandledId = dataId;
            }
            return lHandledId;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcPlurkPhotoSmallDataRowHandler delete ");
            // Photo data is cleared while the data row still exists; the base delete comes after.
            deleteRawContactPhotoData(getContext(), c);
            int numDeleted = super.delete(db, c);
            return numDeleted;
        }
    }

    protected class HtcTwitterPhotoSmallDataRowHandler extends CustomDataRowHandler {
        public HtcTwitterPhotoSmallDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcTwitterPhotoSmallDataRowHandler insert rawContactId " + rawContactId);
            long lHandledId = socialNetworkSmallAvatorUrlInsert(getContext(), db, rawContactId, values, "com.htc.htctwitter/smallavatar");
            if (-1 == lHandledId) {
                long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
                Log.d("HtcContactsProvider2", "HtcTwitterPhotoSmallDataRowHandler insert normal dataId " + dataId);
                lHandledId = dataId;
            }
            return lHandledId;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcTwitterPhotoSmallDataRowHandler delete ");
            deleteRawContactPhotoData(getContext(), c);
            int numDeleted = super.delete(db, c);
            return numDeleted;
        }
    }

    protected class HtcFlickrPhotoSmallDataRowHandler extends CustomDataRowHandler {
        public HtcFlickrPhotoSmallDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFlickrPhotoSmallDataRowHandler insert rawContactId " + rawContactId);
            long lHandledId = socialNetworkSmallAvatorUrlInsert(getContext(), db, rawContactId, values, "com.htc.socialnetwork.flickr/smallavatar");
            // When the avatar call handled the row, existing photo data of the raw contact is also
            // removed. Ids of zero or below skip this step.
            if (-1 != lHandledId) {
                if (0 < rawContactId) {
                    ContactsUtility.deleteRawContactPhotoData(getContext(), rawContactId);
                }
            }
            else {
                long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
                Log.d("HtcContactsProvider2", "HtcFlickrPhotoSmallDataRowHandler insert normal dataId " + dataId);
                lHandledId = dataId;
            }
            return lHandledId;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcFlickrPhotoSmallDataRowHandler delete ");
            deleteRawContactPhotoData(getContext(), c);
            int numDeleted = super.delete(db, c);
            return numDeleted;
        }
    }

    protected class HtcFacebookPhotoSmallDataRowHandler extends CustomDataRowHandler {
        public HtcFacebookPhotoSmallDataRowHandler(String mimetype) {
            super(mimetype);
        }

        @Override
        public long insert(SQLiteDatabase db, long rawContactId, ContentValues values, boolean callerIsSyncAdapter) {
            Log.d("HtcContactsProvider2", "HtcFacebookPhotoSmallDataRowHandler insert rawContactId " + rawContactId);
            long lHandledId = socialNetworkSmallAvatorUrlInsert(getContext(), db, rawContactId, values, "com.htc.socialnetwork.facebook/smallavatar");
            if (-1 == lHandledId) {
                long dataId = super.insert(db, rawContactId, values, callerIsSyncAdapter);
                Log.d("HtcContactsProvider2", "HtcFacebookPhotoSmallDataRowHandler insert normal dataId " + dataId);
                lHandledId = dataId;
            }
            return lHandledId;
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            Log.d("HtcContactsProvider2", "HtcFacebookPhotoSmallDataRowHandler delete ");
            deleteRawContactPhotoData(getContext(), c);
            int numDeleted = super.delete(db, c);
            return numDeleted;
        }
    }
}
