package com.android.providers.contacts;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import com.htc.util.contacts.ContactsUtility;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class HtcContactsProvider2 extends CContactsProvider2 {
    /**
     * Both flags are fixed at class load. Their methods return false, so cross-linked and phonetic
     * name search are off.
     */
    private static final boolean bCrossLinkedContactNameSearch = IsEnableCrossLinkedContactNameFilter();
    private static final boolean bPhoneticContactFilter = IsEnablePhoneticSearch();
    private SQLiteStatement mClearCalllogByNumber;
    private SQLiteStatement mClearCalllogByNumberAndType;
    private Handler mMessageHandler;
    private SQLiteStatement mQueryIsDefaultActionByDataId;
    private SQLiteStatement mQueryPhoneNumberById;
    private SQLiteStatement mQueryPhoneTypeById;
    private SQLiteStatement mQueryRecordNumByContactId;
    private SQLiteStatement mRemoveDefaultActionByDataId;
    TelephonyManager mTelephonyManager;
    private SQLiteStatement mUpdateCalllogByNumber;
    private SQLiteStatement mUpdateCalllogType;
    private boolean mIsCreateReady;
    private ContactsDatabaseHelper mOpenHelper;
    private SQLiteStatement mQueryMimetypeCountByTypeByRawContactId;

    private static class TimeTokenizer extends StringTokenizer {
        int day;
        boolean isGMT;
        boolean isUTC;
        int month;
        int timezoneOffset;
        int year;

        public TimeTokenizer(String string) {
            // Each of '-', 'T', 'Z' and '+' ends a token, so "2010-03-15T..." yields year 2010,
            // month 2 after the decrement, and day 15.
            super(string, "-TZ+");
            init();
        }

        /**
         * Fields are filled in the order year, month, day. A missing token leaves its field at 0,
         * and a non-numeric one throws NumberFormatException.
         */
        private void init() {
            if (hasMoreTokens()) {
                String token = nextToken();
                year = Integer.parseInt(token);
            }
            if (hasMoreTokens()) {
                String token = nextToken();
                month = Integer.parseInt(token);
                month--;
            }
            if (hasMoreTokens()) {
                String token = nextToken();
                day = Integer.parseInt(token);
            }
        }
    }

    @Override
    protected boolean isImmediateDeleteContact(String accountType, boolean isSyncFromAdapter) {
        if(isSyncFromAdapter){
            return true;
        }else{
            // Outside a sync adapter, only the two listed account types are deleted immediately. A
            // null account type returns false.
            return accountType != null
                    && (accountType.equals("com.htc.android.pcsc") || accountType
                            .equals("com.anddroid.contacts.sim"));
        }
    }

    /**
     * For yearly events (type 6) adds two "event_instance" rows for the next occurrence,
     * one per notify location, then refreshes the notification.
     */
    private void insertInstance(SQLiteDatabase db, long dataId, ContentValues values) {

        Long start = values.getAsLong("data4");
        Integer type = values.getAsInteger("data8");
        Integer calendar = values.getAsInteger("data11");

        if((start != null) && (type != null) && (calendar != null)) {
            long startDateTime = start.longValue();
            int eventType = type.intValue();

            Calendar targetTime = Calendar.getInstance();
            Calendar eventTime = Calendar.getInstance();
            targetTime.setTimeZone(TimeZone.getTimeZone("UTC"));
            targetTime.setTimeInMillis(System.currentTimeMillis());
            eventTime.setTimeInMillis(startDateTime);
            Log.i("HtcContactsProvider2", "targetTime: " + (targetTime.get(Calendar.MONTH) + 1) + "/" + targetTime.get(Calendar.DAY_OF_MONTH)
                         + " <=> eventTime: " + (eventTime.get(Calendar.MONTH) + 1) + "/" + eventTime.get(Calendar.DAY_OF_MONTH));
            ContentValues instanceValues = new ContentValues();
            switch (eventType) {
                case 6:
                   // targetTime is in UTC while eventTime uses the default zone, so the event's
                   // month and day are read in local time and compared with today's UTC date.
                   if(eventTime.get(Calendar.MONTH) < targetTime.get(Calendar.MONTH)) {
                       // The year is bumped before month and day are copied. With today 10 March,
                       // an event on 5 February lands on 5 February of next year, while an event
                       // on 10 March stays in this year.
                       targetTime.set(Calendar.YEAR, (targetTime.get(Calendar.YEAR) + 1));
                   } else if( eventTime.get(Calendar.MONTH) == targetTime.get(Calendar.MONTH) &&
                       eventTime.get(Calendar.DAY_OF_MONTH) < targetTime.get(Calendar.DAY_OF_MONTH)) {
                       targetTime.set(Calendar.YEAR, (targetTime.get(Calendar.YEAR) + 1));
                   }
                   targetTime.set(Calendar.MONTH, eventTime.get(Calendar.MONTH));
                   // With the default lenient Calendar, a 29 February date in a non-leap target
                   // year rolls over to 1 March.
                   targetTime.set(Calendar.DAY_OF_MONTH, eventTime.get(Calendar.DAY_OF_MONTH));
                   // Setting 23:59:59.999 UTC keeps an event that falls on today in the current
                   // year instead of moving it forward.
                   targetTime.set(Calendar.HOUR_OF_DAY, 23);
                   targetTime.set(Calendar.MINUTE, 59);
                   targetTime.set(Calendar.SECOND, 59);
                   targetTime.set(Calendar.MILLISECOND, 999);

                   instanceValues.put("data_ref_id", Long.valueOf(dataId));
                   instanceValues.put("time", Long.valueOf(targetTime.getTimeInMillis()));
                   instanceValues.put("notify_location", 1);
                   db.insert("event_instance", null, instanceValues);
                   // The same values object is reused and only notify_location changes, so both
                   // rows share data_ref_id and time and differ only by notify_location 1 and 0.
                   instanceValues.put("notify_location", 0);
                   db.insert("event_instance", null, instanceValues);
                   break;
                default:
                    break;
            }
        }
        // Runs even when a value is missing or the type is not 6, so the notification is refreshed
        // after every call.
        updateNotification();
    }

    private int setContactsAsFavorite( Uri uri, ContentValues values, String selection, String[] selectionArgs){
        Log.v("HtcContactsProvider2", "setContactsAsFavorite E");
        int count = 0;
        int mValue;
        Integer mFavoriteAsInteger = values.getAsInteger(ContactsContract.Contacts.STARRED);
        // A missing STARRED value changes nothing and returns 0.
        if (mFavoriteAsInteger == null){
            return count;
        }else{
            mValue = mFavoriteAsInteger.intValue();
        }
        long tGroupId = getStarredInAndroidGroupId();
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        final Cursor c = db.query(mOpenHelper.getContactView(), new String[]{ContactsContract.Contacts._ID}, selection, selectionArgs, null, null, null);

        try {
            while (c.moveToNext()) {
                long contactId = c.getLong(0);
                handleSetIntoStarred(contactId,mValue,values, tGroupId);
                // Every matched contact is counted, whether or not its starred state actually
                // changed.
                count++;
            }
        } finally {
            c.close();
        }
        return count;
    }

    private void handleSetIntoStarred(long contactId,int aValue,ContentValues values,long aGroupId){
        int starred;
        String accountType;

        // Without a starred group only the contact itself is marked
        if( aGroupId <= 0 ){
            updateContactOptions(contactId, values);
            return;
        }

        String[] projection = new String [] {
                ContactsContract.RawContacts._ID, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.RawContacts.STARRED
            };

        // Only raw contacts of the com.google account take part in the starred group. The contact
        // id is a long, so it is inlined into the selection.
        String selection = ContactsContract.RawContacts.CONTACT_ID + " = " + contactId + "  AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + " = " + DatabaseUtils.sqlEscapeString("com.google");
        ContentValues rawContactValues = new ContentValues();

        final Cursor c = mDbHelper.getReadableDatabase().query(mOpenHelper.getRawContactView(), projection, selection, null , null, null, null);
        if(c != null){
            try{
                while (c.moveToNext()) {
                    rawContactValues.clear();
                    long rawContactId = c.getLong(0);
                    accountType = c.getString(1);
                    starred = c.getInt(2);

                    // The loop stops at the first google raw contact already in the requested
                    // state, so rows after it are not examined and their group membership is left
                    // as it is.
                    if (starred == aValue) {
                        break;
                    } else if (starred == 0 && aValue == 1) {
                        insertToStarredInAndroid(rawContactId,aGroupId);
                    } else if (starred == 1 && aValue == 0) {
                        removeFromStarredInAndroid(rawContactId,aGroupId);
                    }
                }
            }finally{
                c.close();
            }
        }
        // Reached whether the cursor was null or any row matched, so the contact options are
        // always written.
        updateContactOptions(contactId, values);
    }

    private void insertToStarredInAndroid(long rawcontactId,long starredGroupId){

        ContentValues values = new ContentValues();
        values.put(ContactsContract.CommonDataKinds.GroupMembership.MIMETYPE, ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID, Long.valueOf(starredGroupId));
        values.put(ContactsContract.CommonDataKinds.GroupMembership.RAW_CONTACT_ID, Long.valueOf(rawcontactId));
        insertData(values,false);
    }

    private void removeFromStarredInAndroid(long rawcontactId,long starredGroupId){
         Uri uri = ContactsContract.Data.CONTENT_URI;
         // Deletes only the membership row linking this raw contact to this group, and other
         // memberships stay.
         String selections =  ContactsContract.Data.RAW_CONTACT_ID + " = ? "
                  + " AND " + ContactsContract.Data.MIMETYPE + " = "
                  + DatabaseUtils.sqlEscapeString(ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE)
                  + "   AND "  + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = "+ starredGroupId;

         String[] selectionArgs = new String [] {
                 new Long(rawcontactId).toString()
             };
         deleteInTransaction(uri, selections, selectionArgs);
    }

    @Override
    protected long getMimetypeIdByType(String aType){
       return mOpenHelper.getMimeTypeId(aType);
    }

    @Override
    protected void initDataRowHandlers()
    {
        // Parent handlers are registered first, so these entries are put afterwards and take over
        // any key they share.
        super.initDataRowHandlers();
        mDataRowHandlers.put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, new PhoneDataRowHandler());
        mDataRowHandlers.put(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, new EmailDataRowHandler());
        mDataRowHandlers.put(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, new PhotoDataRowHandler());
        mDataRowHandlers.put(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE, new GoogleEventDataRowHandler(ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE));
        mDataRowHandlers.put("vnd.android.cursor.item/htc_event_v2",  new HtcEventDataRowHandler());
        mDataRowHandlers.put("com.htc.socialnetwork.facebook/login", new HtcFacebookLoginDataRowHandler("com.htc.socialnetwork.facebook/login"));
        mDataRowHandlers.put("com.htc.socialnetwork.facebook/smallavatar", new HtcFacebookPhotoSmallDataRowHandler("com.htc.socialnetwork.facebook/smallavatar"));
        mDataRowHandlers.put("com.htc.socialnetwork.flickr/smallavatar", new HtcFlickrPhotoSmallDataRowHandler("com.htc.socialnetwork.flickr/smallavatar"));
        mDataRowHandlers.put("com.htc.htctwitter/smallavatar", new HtcTwitterPhotoSmallDataRowHandler("com.htc.htctwitter/smallavatar"));
        mDataRowHandlers.put("com.htc.socialnetwork.plurk/smallavatar", new HtcPlurkPhotoSmallDataRowHandler("com.htc.socialnetwork.plurk/smallavatar"));
        mDataRowHandlers.put("com.htc.socialnetwork.flickr/login", new HtcFlickrLoginDataRowHandler("com.htc.socialnetwork.flickr/login"));
        mDataRowHandlers.put("com.htc.socialnetwork.plurk/login", new HtcPlurkLoginDataRowHandler("com.htc.socialnetwork.plurk/login"));
        mDataRowHandlers.put("com.htc.htctwitter/login", new HtcTwitterLoginDataRowHandler("com.htc.htctwitter/login"));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.v("HtcContactsProvider2", "onConfigurationChanged  user change? " + newConfig.userSetLocale + "   " + newConfig.toString());
        startHandler();

        // The update is scheduled only for a user-set locale, and only once creation is complete.
        if (newConfig.userSetLocale && mMessageHandler != null && isCreateReady()) {
            // Removing any pending 47 before posting it with a 3000 ms delay collapses a burst of
            // locale changes into one later update.
            mMessageHandler.removeMessages(47);
            mMessageHandler.sendEmptyMessageDelayed(47, 3000);
        }
    }
    private void updateGroupDisplayNames()
    {
        Log.v("HtcContactsProvider2","updateGroupDisplayNames E");
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        int backupGroups = 5;
        String[] zSystemGroupKane = new String[backupGroups];
        zSystemGroupKane[0] = "Favorite_8656150684447252476_6727701920173350445";
        zSystemGroupKane[1] = "System Group: Family";
        zSystemGroupKane[2] = "System Group: Friends";
        zSystemGroupKane[3] = "VIP";
        zSystemGroupKane[4] = "System Group: Coworkers";

        final String group_displayName_0 = ContactsUtility.getDisplayGroupName(getContext(), "Favorite_8656150684447252476_6727701920173350445");
        final String group_displayName_1 = ContactsUtility.getDisplayGroupName(getContext(), "System Group: Family");
        final String group_displayName_2 = ContactsUtility.getDisplayGroupName(getContext(), "System Group: Friends");
        final String group_displayName_3 = ContactsUtility.getDisplayGroupName(getContext(), "VIP");
        final String group_displayName_4 = ContactsUtility.getDisplayGroupName(getContext(), "System Group: Coworkers");

        String[] group_displayName = new String[backupGroups];
        group_displayName[0] = group_displayName_0;
        group_displayName[1] = group_displayName_1;
        group_displayName[2] = group_displayName_2;
        group_displayName[3] = group_displayName_3;
        group_displayName[4] = group_displayName_4;

        try{
            for(int k = 0; k < zSystemGroupKane.length; k++)
            {
                ContentValues values = new ContentValues();
                values.put("display_title", group_displayName[k]);
                ContentProviderOperation.Builder builder = ContentProviderOperation
                                  .newUpdate(ContactsContract.Groups.CONTENT_URI);
                // Titles must match exactly. zSystemGroupKane and group_displayName are parallel
                // by index, so both must keep the same order and length.
                String clause = ContactsContract.Groups.TITLE + "=" + DatabaseUtils.sqlEscapeString(zSystemGroupKane[k]);
                builder.withSelection(clause, null);
                builder.withValues(values);
                ContentProviderOperation op = builder.build();
                operations.add(op);
            }

            // All five updates go through one batch. A title with no matching group yields a
            // result with count 0 rather than an error.
            ContentProviderResult[] rest = applyBatch(operations);

            for(ContentProviderResult r : rest)
            {
                Log.v("HtcContactsProvider2","RESULT : "+ r.count);
            }
        } catch (OperationApplicationException e) {
            Log.w("HtcContactsProvider2", "updateGroupDisplayNames: ", e);
        } catch (SQLiteFullException e) {
            Log.w("HtcContactsProvider2", "updateGroupDisplayNames: ", e);
        } catch (Exception e) {
            // Every failure is logged and swallowed, so this refresh never propagates an exception
            // to its caller.
            Log.w("HtcContactsProvider2", "updateGroupDisplayNames: ", e);
        }

        Log.v("HtcContactsProvider2","updateGroupDisplayNames X");
    }

    private void autoUpdateGroupDisplayName()
    {
        //Enqueues an idle handler to the Looper's MessageQueue.
        MessageQueue queue = Looper.myQueue();
        // Must be called on a thread with a Looper. The handler fires once the queue goes idle,
        // posts 47 with no delay, and is then removed.
        queue.addIdleHandler(new MessageQueue.IdleHandler()
        {
            @Override
            public boolean queueIdle()
            {
                startHandler();
                if(mMessageHandler != null)
                {
                    mMessageHandler.removeMessages(47);
                    mMessageHandler.sendEmptyMessageDelayed(47,0);
                }
                return false; // return false to remove this idle handler after delivering it
            }
         });
        return;
    }

    @Override
    protected LegacyContactImporter getLegacyContactImporter() {
        return new HtcLegacyContactImporter(getContext(), this);
    }

    private boolean parseEventUsingCalendar(String timeInRfc3339, Calendar calendar){
        if (TextUtils.isEmpty(timeInRfc3339)) {
            throw new IllegalArgumentException("Illegal RFC3339 format");
        }
        boolean isOlder1970 = false;

        int indexOfT = timeInRfc3339.indexOf("T");
        // Only the date part before "T" is parsed. An index of 0, a string starting with T, keeps
        // the whole string.
        String processStr = indexOfT > 0 ? timeInRfc3339.substring(0, indexOfT) : timeInRfc3339;
        // split keeps leading empty strings, so "1985-07-04" gives 3 parts, while a year-less
        // "--07-04" gives "", "", "07", "04", which is 4 parts.
        String[] splitStr = processStr.split("-");
        int i = splitStr.length;
        if(i == 3){
            // For example, "1985-07-04T10:00:00Z" sets 4 July 1985 at 12:00:00.000. The month is
            // zero-based, so 7 becomes 6.
            calendar.set(Integer.parseInt(splitStr[0]), Integer.parseInt(splitStr[1]) - 1, Integer.parseInt(splitStr[2]), 12, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            isOlder1970 = true;
        }else if (i == 4){// no year given
            // Year-less dates are stored in 1970 and make the method return false.
            calendar.set(1970, Integer.parseInt(splitStr[2]) - 1, Integer.parseInt(splitStr[3]), 12, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            isOlder1970 = false;
        }

        // Returns true only when a year was present. Any other part count leaves calendar
        // unchanged and returns false, and a non-numeric part throws NumberFormatException.
        return isOlder1970;
    }

    @Override
    protected void compileStatements() {
        // The statements are compiled once against mDb and rebound on each use. The call log
        // linker only touches rows whose raw_contact_id is NULL, so existing links are kept. Its
        // bind order is numbertype, raw_contact_id, then number.
        final SQLiteDatabase db = mDb;
        mQueryRecordNumByContactId = db.compileStatement("SELECT sourceid FROM raw_contacts WHERE account_type ='com.anddroid.contacts.sim'"
                + " AND contact_id=?");
        //link unassigned call log entries to a number
        mUpdateCalllogByNumber = db.compileStatement(
            "UPDATE calls SET numbertype=?, raw_contact_id=? "
                + " WHERE PHONE_NUMBERS_EQUAL(number, ?) "
                + " AND raw_contact_id IS NULL");

        //unlink call log entries by number
        mClearCalllogByNumber = db.compileStatement(
            "UPDATE calls SET numbertype=NULL, name=NULL, raw_contact_id=NULL, numberlabel=NULL "
                + " WHERE raw_contact_id=? "
                + " AND PHONE_NUMBERS_EQUAL(number, ?)");

        //unlink call log entries by number and type
        mClearCalllogByNumberAndType = db.compileStatement(
            "UPDATE calls SET numbertype=NULL, name=NULL, raw_contact_id=NULL, numberlabel=NULL "
                + " WHERE raw_contact_id=? "
                + " AND numbertype=? "
                + " AND PHONE_NUMBERS_EQUAL(number, ?)");
        
      //find Phone data Type by Id--begin
        mQueryPhoneTypeById = db.compileStatement("SELECT data2 FROM data WHERE _id=?");
        mQueryPhoneNumberById = db.compileStatement("SELEcT data1 FROM data WHERE _id=?");
        //find Phone data Type by Id--end
        
        //update calls type
        mUpdateCalllogType = db.compileStatement(
                "UPDATE calls SET numbertype=? "
                  + " WHERE raw_contact_id=? "
                  + " AND numbertype=? "
                  + " AND PHONE_NUMBERS_EQUAL(number, ?)");
        // Counts data rows of one mimetype for one raw contact. Bind the mimetype string first,
        // then the raw contact id.
        mQueryMimetypeCountByTypeByRawContactId = db.compileStatement(" SELECT COUNT(mimetypes._id) FROM data JOIN mimetypes"
                  + " ON (data.mimetype_id = mimetypes._id) "
                  + "WHERE mimetypes.mimetype =? AND raw_contact_id =?");
        mQueryIsDefaultActionByDataId = db.compileStatement(" SELECT "
                + com.htc.provider.ContactsContract.DefaultActionHelper.IS_DEFAULT_ACTION + " FROM data WHERE _id =?");
        // Clears default_action on the contact that owns the given data row, found through that
        // row's raw contact.
        mRemoveDefaultActionByDataId = db.compileStatement(" UPDATE contacts SET default_action = NULL WHERE"
                + " _id = (  SELECT contact_id FROM data"
                + " JOIN raw_contacts ON (data.raw_contact_id = raw_contacts._id) "
                + "WHERE data._id =? ) ");
    }

    @Override
    protected boolean isCreateReady() {
        // Both the parent's readiness and this class's own flag must hold.
        return super.isCreateReady() && mIsCreateReady;
    }

    private TelephonyManager getTelephonyManager() {
        if(mTelephonyManager == null) {
            // The service is fetched once and cached. "phone" is the telephony service name.
            mTelephonyManager = (TelephonyManager)getContext().getSystemService("phone");
        }
        return mTelephonyManager;
    }

    class EmailDataRowHandler extends ContactsProvider2.EmailDataRowHandler {
        public EmailDataRowHandler() {
            super();
        }

        @Override
        public int delete(SQLiteDatabase db, Cursor c) {
            // Column 0 of the cursor must be the data row id.
            long id = c.getLong(0);
            try {
                // Before an email row is deleted, a contact whose default action points at it has
                // that action cleared.
                mQueryIsDefaultActionByDataId.bindLong(1, id);
                Long actionObj = mQueryIsDefaultActionByDataId.simpleQueryForLong();
                long action = (actionObj == null)? 0:actionObj;
                if (action > 0) {
                    mRemoveDefaultActionByDataId.bindLong(1, id);
                    mRemoveDefaultActionByDataId.execute();
                }
            } catch (SQLiteDoneException e) {
            } catch (Exception e) {
            }
            // A missing row, which raises SQLiteDoneException, or any other failure is swallowed,
            // so the email row is deleted regardless.
            return super.delete(db, c);
        }
    }

    private static final String getCommonSortOrder() {
        // isEnableOrderSortKey always returns false, so ordering by display name is what is used.
        if(isEnableOrderSortKey()) {
            return ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC ";
        } else {
            return ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC ";
        }
    }

    private static final String getCommonContactsSortOrder() {
        if(isEnableOrderSortKey()) {
            return ContactsContract.Contacts.SORT_KEY_PRIMARY + " COLLATE LOCALIZED ASC ";
        } else {
            // The table-qualified name is for queries where display_name alone would be ambiguous.
            return "contacts." + ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC ";
        }
    }

    private static final boolean isEnableOrderSortKey() {
        final boolean isSupportSortKey = false;
        return isSupportSortKey;
    }
    
    public void appendFilterNameSQL(StringBuffer sb, final String strFilter, final String strContactID, final String strDisplayName){
        // With bCrossLinkedContactNameSearch the subquery yields contact ids, otherwise raw
        // contact ids, so strContactID must name a column of the matching kind. Both flags are
        // false here, giving "( name filter OR id IN (raw contact ids) )".
        if(bCrossLinkedContactNameSearch){
            sb.append(" ( ").append(strContactID);
            appendNameSearchWhereSQL(sb, strFilter);
            sb.append(" ) ");
        }else{
            sb.append(" ( ").append(ContactsUtility.getFilterContactNameWhereStirng(strDisplayName, strFilter));
            sb.append(" OR ").append(strContactID);
            appendNameSearchWhereSQL(sb, strFilter);
            sb.append(" ) ");            
        }
    }

    public void appendNameSearchWhereSQL(StringBuffer sb, final String strFilter){
        String HTC_CONTACT_LOOKUP_NAME_TYPES;
        // Only name_type 2 is matched unless phonetic search is on, which adds 6.
        if(bPhoneticContactFilter){
            HTC_CONTACT_LOOKUP_NAME_TYPES = "2,6";
        }else{
            HTC_CONTACT_LOOKUP_NAME_TYPES = "2";
        }
        sb.append(" IN ( ");
        sb.append((bCrossLinkedContactNameSearch? "SELECT (raw_contacts.contact_id)" : "SELECT (raw_contacts._id)")
                + " FROM name_lookup JOIN raw_contacts"
                + " ON (raw_contacts._id=name_lookup.raw_contact_id)"
                + " WHERE normalized_name GLOB '");
        // The normalized filter followed by * makes GLOB a prefix match on normalized_name.
        sb.append(NameNormalizer.normalize(strFilter));
        sb.append("*' AND name_type IN("
                    +HTC_CONTACT_LOOKUP_NAME_TYPES+")");
        sb.append(" ) ");
    }
    
    public void appendRawContactNameSearchWhereSQL(StringBuffer sb, final String strFilter){
        String HTC_CONTACT_LOOKUP_NAME_TYPES;
        if(bPhoneticContactFilter){
            HTC_CONTACT_LOOKUP_NAME_TYPES = "2,6";
        }else{
            HTC_CONTACT_LOOKUP_NAME_TYPES = "2";
        }
        sb.append(" IN ( ");
        // Unlike appendNameSearchWhereSQL, this always selects raw contact ids, whatever
        // bCrossLinkedContactNameSearch holds.
        sb.append("SELECT (raw_contacts._id)"
                + " FROM name_lookup JOIN raw_contacts"
                + " ON (raw_contacts._id=name_lookup.raw_contact_id)"
                + " WHERE normalized_name GLOB '");
        sb.append(NameNormalizer.normalize(strFilter));
        sb.append("*' AND name_type IN("
                    +HTC_CONTACT_LOOKUP_NAME_TYPES+")");
        sb.append(" ) ");
    }    

    private static final boolean IsEnablePhoneticSearch() {
        return false;
    }

    private static final boolean IsEnableCrossLinkedContactNameFilter() {
        return false;
    }   
}
