package com.android.providers.contacts;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import com.android.providers.contacts.HtcUtils.ThumbnailUtils;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Contacts provider that keeps a linked htc_event_v2 row for each contact event, keeps call-log
 * entries in step with phone rows, keeps photo thumbnails, and clears the default-action flag when
 * an email or phone row is deleted.
 */
public class HtcContactsProvider2 extends CContactsProvider2{
  private SQLiteStatement mUpdateCalllogByNumber;
  private SQLiteStatement mUpdateCalllogType;
  private SQLiteStatement mClearCalllogByNumberAndType;
  private SQLiteStatement mClearCalllogByNumber;
  private SQLiteStatement mQueryPhoneTypeById;
  private SQLiteStatement mQueryPhoneNumberById;
  private SQLiteStatement mQueryIsDefaultActionByDataId;
  private SQLiteStatement mRemoveDefaultActionByDataId;


  /**
   * Handles event rows. For each event it keeps one htc_event_v2 row whose data3 holds the source
   * row's data id; update and delete find that row through data3.
   */
  protected class GoogleEventDataRowHandler extends CustomDataRowHandler
  {
    public GoogleEventDataRowHandler(String paramString)
    {
      super(paramString);
    }

    /**
     * Changes to these rows never cause contact re-aggregation.
     */
    public boolean isAggregationRequired()
    {
      return false;
    }

    public long insert(SQLiteDatabase paramSQLiteDatabase, long paramLong, ContentValues paramContentValues, boolean paramBoolean)
    {
      String str = paramContentValues.getAsString("data1");
      int i = -1;
      if (this.mMimetype.equals("vnd.android.cursor.item/contact_event"))
      {
        Integer localInteger2 = paramContentValues.getAsInteger("data2");
        if (localInteger2 != null)
        {
          // Maps the incoming event type to the htc_event_v2 type: 1 becomes 2, 3 becomes 1, and 2
          // becomes 3. A null or any other value leaves -1, and then no htc_event_v2 row is
          // written.
          if (1 == localInteger2)
            i = 2;
          else if (3 == localInteger2)
            i = 1;
          else if (2 == localInteger2)
            i = 3;
        }
      }
      // The source row is always inserted first, because its new id becomes data3 of the
      // htc_event_v2 row.
      long l1 = super.insert(paramSQLiteDatabase, paramLong, paramContentValues, paramBoolean);
      // The htc_event_v2 row is written only when the source insert gave an id, the date text is
      // non-empty, and the type was mapped. Any exception is logged and swallowed, so the source
      // row stays even if this step fails.
      if ((l1 != 0L) && (!TextUtils.isEmpty(str)) && (-1 != i))
        try
        {
          Log.v("HtcContactsProvider2", "original: " + str);
          Calendar localCalendar = Calendar.getInstance();
          // The calendar is set to UTC so the millis in data4/data5 agree with the "UTC" stored in
          // data10.
          localCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
          boolean bool = HtcContactsProvider2.this.parseEventUsingCalendar(str, localCalendar);
          long l2 = localCalendar.getTimeInMillis();
          HtcContactsProvider2.this.getDataRowHandler("vnd.android.cursor.item/htc_event_v2");
          ContentValues localContentValues = new ContentValues();
          // Starts from a copy of the caller's values. Every key set below overrides the copied
          // value; any other key is carried over unchanged.
          localContentValues.putAll(paramContentValues);
          localContentValues.put("raw_contact_id", Long.valueOf(paramLong));
          localContentValues.put("mimetype", "vnd.android.cursor.item/htc_event_v2");
          localContentValues.put("data1", Integer.valueOf(0));
          localContentValues.put("data2", Integer.valueOf(i));
          localContentValues.put("data3", Long.valueOf(l1));
          localContentValues.put("data4", Long.valueOf(l2));
          localContentValues.put("data5", Long.valueOf(l2));
          String str1 = "";
          localContentValues.put("data6", str1);
          String str2 = "";
          localContentValues.put("data7", str2);
          localContentValues.put("data8", Integer.valueOf(6));
          localContentValues.put("data9", Integer.valueOf(8));
          String str3 = "UTC";
          localContentValues.put("data10", str3);
          localContentValues.put("data11", Integer.valueOf(1));
          // Calendar field 1 is YEAR, 2 is MONTH and 5 is DAY_OF_MONTH. The year is stored only
          // when the parser reports one, otherwise data12 is null. MONTH is zero-based, so March
          // is stored as 2.
          if (bool)
            localContentValues.put("data12", Integer.valueOf(localCalendar.get(1)));
          else
            localContentValues.putNull("data12");
          localContentValues.put("data13", Integer.valueOf(localCalendar.get(2)));
          localContentValues.put("data14", Integer.valueOf(localCalendar.get(5)));

          HtcContactsProvider2.this.insertData(localContentValues, paramBoolean);
        }
        catch (Exception localException)
        {
          Log.w("HtcContactsProvider2", "Exception at insert HtcEvent(" + str + "), no insertion to the HtcEvent will be done!!", localException);
        }
      return l1;
    }

    public boolean update(SQLiteDatabase paramSQLiteDatabase, ContentValues paramContentValues, Cursor paramCursor, boolean paramBoolean)
    {
        // The source row is updated first. The return value is not used, and this method returns
        // true in every case.
        super.update(paramSQLiteDatabase, paramContentValues, paramCursor, paramBoolean);

        boolean m1 = paramContentValues.containsKey("data1");
        boolean m2 = paramContentValues.containsKey("data2");
        Log.w("Time", "google event updated: " + paramContentValues.toString());
        try
        {
            // Only a change to the date (data1) or the type (data2) touches the htc_event_v2 row.
            // Any exception below is logged and swallowed.
            if( m1 == true || m2 == true )
            {
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                long date = 0;
                boolean bUseYear = false;

                // If data1 is absent, date stays 0 and the calendar keeps the current time. Both
                // are used only in branches that require data1.
                if( m1 == true )
                {
                    String origDate = paramContentValues.getAsString("data1");
                    bUseYear = parseEventUsingCalendar(origDate, cal);
                    date = cal.getTimeInMillis();
                }

                int type = -1;
                if( m2 == true )
                {
                    Integer eventType = paramContentValues.getAsInteger("data2");
                    if (eventType != null)
                    {
                        if (1 == eventType) type = 2;
                        else if (3 == eventType) type = 1;
                        else if (2 == eventType) type = 3;
                    }
                }
                Log.w("Time", "date: " + date + ", type: " + type);

                long rawContactId = -1, dataId= -1;

                // In the update cursor, column 0 is the data id and column 1 is the raw contact
                // id.
                dataId = paramCursor.getLong(0);
                rawContactId =  paramCursor.getLong(1);

                Cursor localCursor = HtcContactsProvider2.this.query(Uri.parse("content://com.android.contacts/data"), new String[] { "_id", "raw_contact_id", "mimetype", "data4" }, "mimetype=" + DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/htc_event_v2") + " AND " + "data3" + "=" + dataId, null, null);

                if (localCursor != null)
                {
                    DataRowHandler localDataRowHandler = HtcContactsProvider2.this.getDataRowHandler("vnd.android.cursor.item/htc_event_v2");
                    try
                    {
                        int cursorCount = localCursor.getCount();

                        // Exactly one linked row is updated. If there are several, none is
                        // touched. If there are none, a row is created only when both date and
                        // type came in, since a new row needs both.
                        if (cursorCount == 1)
                        {
                            localCursor.moveToFirst();

                            ContentValues localContentValues = new ContentValues();

                            if( m2 == true )
                            {
                                localContentValues.put( "data2", Integer.valueOf(type) );
                                // A change to the type alone writes data4 back with its stored
                                // value.
                                localContentValues.put( "data4", Long.valueOf( localCursor.getLong(localCursor.getColumnIndexOrThrow("data4"))) );
                            }
                            if( m1 == true )
                            {
                                // When a date is present, this overrides the data4 put above.
                                localContentValues.put("data4", Long.valueOf(date));
                                localContentValues.put("data5", Long.valueOf(date));
                                if (bUseYear)
                                    localContentValues.put("data12", Integer.valueOf(cal.get(1)));
                                else
                                    localContentValues.putNull("data12");
                                localContentValues.put("data13", Integer.valueOf(cal.get(2)));
                                localContentValues.put("data14", Integer.valueOf(cal.get(5)));
                            }

                            // data8 and data11 are reset on every update of the linked row.
                            localContentValues.put("data8", Integer.valueOf(6));
                            localContentValues.put("data11", Integer.valueOf(1));

                            localDataRowHandler.update(paramSQLiteDatabase, localContentValues, localCursor, paramBoolean);
                        }
                        else if( cursorCount == 0 && m1 == true && m2 == true )
                        {
                            ContentValues contentValues = new ContentValues();

                            contentValues.putAll(paramContentValues);
                            contentValues.put("raw_contact_id", Long.valueOf(rawContactId));
                            contentValues.put("mimetype", "vnd.android.cursor.item/htc_event_v2");
                            contentValues.put("data1", Integer.valueOf(0));
                            contentValues.put("data2", Integer.valueOf(type));
                            contentValues.put("data3", Long.valueOf(dataId));
                            contentValues.put("data4", Long.valueOf(date));
                            contentValues.put("data5", Long.valueOf(date));
                            String str1 = "";
                            contentValues.put("data6", str1);
                            String str2 = "";
                            contentValues.put("data7", str2);
                            contentValues.put("data8", Integer.valueOf(6));
                            contentValues.put("data9", Integer.valueOf(8));
                            String str3 = "UTC";
                            contentValues.put("data10", str3);
                            contentValues.put("data11", Integer.valueOf(1));

                            if (bUseYear)
                                contentValues.put("data12", Integer.valueOf(cal.get(1)));
                            else
                                contentValues.putNull("data12");

                            contentValues.put("data13", Integer.valueOf(cal.get(2)));
                            contentValues.put("data14", Integer.valueOf(cal.get(5)));

                            // Unlike insert, this always passes false for the sync-adapter flag.
                            insertData(contentValues, false);
                        }
                    }
                    finally
                    {
                        localCursor.close();
                    }
                }
            }
        }
        catch (Exception localException)
        {
            Log.e("HtcContactsProvider2", "Exception at update HtcEvent, no update to the HtcEvent will be done!!", localException);
        }
        return true;
    }

    public int delete(SQLiteDatabase paramSQLiteDatabase, Cursor paramCursor)
    {
        // The source row is deleted first. Then the linked row is found by data3 and deleted, but
        // only if exactly one matches.
        int i = super.delete(paramSQLiteDatabase, paramCursor);
        long dataId = paramCursor.getLong(0);
        paramCursor.getLong(2);

        Cursor localCursor = HtcContactsProvider2.this.query(Uri.parse("content://com.android.contacts/data"), DataDeleteQuery.COLUMNS, "mimetype=" + DatabaseUtils.sqlEscapeString("vnd.android.cursor.item/htc_event_v2") + " AND " + "data3" + "=" + dataId, null, null);
        if (localCursor != null)
            try
            {
                int k = localCursor.getCount();
                if (k == 1)
                {
                    localCursor.moveToFirst();
                    DataRowHandler localDataRowHandler = HtcContactsProvider2.this.getDataRowHandler("vnd.android.cursor.item/htc_event_v2");
                    localDataRowHandler.delete(paramSQLiteDatabase, localCursor);
                }
            }
            finally
            {
                localCursor.close();
            }
        return i;
    }
  }

    class PhotoDataRowHandler extends ContactsProvider2.PhotoDataRowHandler
    {
        public PhotoDataRowHandler()
        {
            super();
        }

        public long insert(SQLiteDatabase paramSQLiteDatabase, long paramLong, ContentValues paramContentValues, boolean paramBoolean)
        {
            // Primary flags are stripped, so photo rows written through here never set primary or
            // super-primary.
            paramContentValues.remove("is_primary");
            paramContentValues.remove("is_super_primary");
            // overlay_icon is kept for the thumbnail and removed before the base insert sees the
            // values.
            byte[] arrayOfByte = paramContentValues.getAsByteArray("overlay_icon");
            paramContentValues.remove("overlay_icon");
            long l = super.insert(paramSQLiteDatabase, paramLong, paramContentValues, paramBoolean);
            // On insert, the thumbnail is keyed by the new data row id, and only when the insert
            // returned a positive id.
            if (l > 0L)
            {
                byte[] arrayOfByte2 = paramContentValues.getAsByteArray("data15");

                ThumbnailUtils.updatePeopleThumbnail(l, arrayOfByte2, arrayOfByte, HtcContactsProvider2.this.getContext());

                Log.d("HtcContactsProvider2", "PhotoDataRowHandler insert end" + l);
            }

            return l;
        }

        public boolean update(SQLiteDatabase paramSQLiteDatabase, ContentValues paramContentValues, Cursor paramCursor, boolean paramBoolean)
        {
            paramContentValues.remove("is_primary");
            paramContentValues.remove("is_super_primary");
            byte[] arrayOfByte = paramContentValues.getAsByteArray("overlay_icon");
            paramContentValues.remove("overlay_icon");
            // An update that sets neither data7 nor data8 clears both.
            if ((!paramContentValues.containsKey("data7")) && (!paramContentValues.containsKey("data8")))
            {
                if (!paramContentValues.containsKey("data7"))
                    paramContentValues.putNull("data7");
                if (!paramContentValues.containsKey("data8"))
                    paramContentValues.putNull("data8");
            }
            super.update(paramSQLiteDatabase, paramContentValues, paramCursor, paramBoolean);
            // On update, the thumbnail is keyed by the raw contact's photo id, and only when that
            // id is positive.
            if (paramContentValues.containsKey("data15"))
            {
                long l1 = paramCursor.getLong(1);

                long l2 = HtcContactsProvider2.this.getPhotoIdByRawContactId(l1);
                Log.d("HtcContactsProvider2", "update photoID: " + l2);
                if (l2 > 0L)
                {
                    byte[] arrayOfByte2 = paramContentValues.getAsByteArray("data15");
                    ThumbnailUtils.updatePeopleThumbnail(l2, arrayOfByte2, arrayOfByte, HtcContactsProvider2.this.getContext());
                }
            }
            return true;
        }

        public int delete(SQLiteDatabase paramSQLiteDatabase, Cursor paramCursor)
        {
            int i = super.delete(paramSQLiteDatabase, paramCursor);
            // The thumbnail file is removed only if the base delete removed rows. It is keyed by
            // cursor column 0.
            if (i > 0)
            {
                long l = paramCursor.getLong(0);
                ThumbnailUtils.deleteThumbnailFile(l, HtcContactsProvider2.this.getContext());
            }

            return i;
        }
    }

  class EmailDataRowHandler extends ContactsProvider2.EmailDataRowHandler
  {
    public EmailDataRowHandler()
    {
      super();
    }

    /**
     * The default-action flag for this data id is cleared before the row is deleted.
     * simpleQueryForLong throws SQLiteDoneException when no row matches, and that exception or any
     * other failure is ignored so the delete still runs.
     */
    public int delete(SQLiteDatabase paramSQLiteDatabase, Cursor paramCursor)
    {
      long l = paramCursor.getLong(0);
      try
      {
        HtcContactsProvider2.this.mQueryIsDefaultActionByDataId.bindLong(1, l);
        Long localLong = HtcContactsProvider2.this.mQueryIsDefaultActionByDataId.simpleQueryForLong();
        if ((localLong == null ? 0L : localLong.longValue()) > 0L)
        {
          HtcContactsProvider2.this.mRemoveDefaultActionByDataId.bindLong(1, l);
          HtcContactsProvider2.this.mRemoveDefaultActionByDataId.execute();
        }
      }
      catch (SQLiteDoneException localSQLiteDoneException)
      {
      }
      catch (Exception localException)
      {
      }
      return super.delete(paramSQLiteDatabase, paramCursor);
    }
  }

    class PhoneDataRowHandler extends ContactsProvider2.PhoneDataRowHandler
    {
        public PhoneDataRowHandler()
        {
            super();
        }

        public long insert(SQLiteDatabase btnType, long rawDobj, ContentValues values, boolean callerIsSyncAdapter)
        {
            long dataID = super.insert(btnType, rawDobj,  values, callerIsSyncAdapter);

            if (dataID > 0L) {
                String number = values.getAsString("data1");
                // data2 must be present. A null value fails when it is unboxed to long.
                long type = values.getAsLong("data2");
                // Parameters are bound in order: type, raw contact id, number. The number comes
                // from the inserted values.
                mUpdateCalllogByNumber.bindLong(1, type);
                mUpdateCalllogByNumber.bindLong(2, rawDobj);
                mUpdateCalllogByNumber.bindString(3, number);
                mUpdateCalllogByNumber.execute();

                mNotifyDialerScheduler.notifyModifyCallLog();
                Long contactId = Long.valueOf(HtcContactsProvider2.this.mDbHelper.getContactId(rawDobj));

                mNotifyDialerScheduler.notifyModifyContact(contactId.longValue());
            }
            return dataID;
        }

        public boolean update(SQLiteDatabase btnType, ContentValues values, Cursor cursor, boolean callerIsSyncAdapter){
            long rawDobj = cursor.getLong(1);
            long dataId = cursor.getLong(0);

            boolean number = false;
            long oldType = 0;
            // The old number must be read before super.update overwrites it. Call-log entries
            // matching the old number are cleared here, and the new number is applied after the
            // update.
            if (values.containsKey("data1")) {
                number = true;
                mQueryPhoneNumberById.bindLong(1, dataId);
                // No matching row throws SQLiteDoneException, which is not caught here.
                String oldNum = mQueryPhoneNumberById.simpleQueryForString();

                mClearCalllogByNumber.bindLong(1, rawDobj);
                mClearCalllogByNumber.bindString(2, oldNum);
                mClearCalllogByNumber.execute();
            } else if (values.containsKey("data2"))
            {
                mQueryPhoneTypeById.bindLong(1, dataId);
                oldType = mQueryPhoneTypeById.simpleQueryForLong();
            }

            // The result only decides whether the contact is notified. The call-log steps run
            // either way, and the method returns true.
            boolean result = super.update(btnType, values, cursor, callerIsSyncAdapter);

            Long contactId;
            if (result) {
                contactId = Long.valueOf(mDbHelper.getContactId(rawDobj));
                mNotifyDialerScheduler.notifyModifyContact(contactId.longValue());
            }

            if (number) {
                String numStr = values.getAsString("data1");
                long type;
                if (values.containsKey("data2")) {
                    type = values.getAsLong("data2");
                } else {
                    // If no new type was given, the type is read from the row after the update.
                    mQueryPhoneTypeById.bindLong(1, dataId);
                    type = mQueryPhoneTypeById.simpleQueryForLong();
                }
                mUpdateCalllogByNumber.bindLong(1, type);
                mUpdateCalllogByNumber.bindLong(2, rawDobj);
                mUpdateCalllogByNumber.bindString(3, numStr);
                mUpdateCalllogByNumber.execute();

                mNotifyDialerScheduler.notifyModifyCallLog();
            } else if (values.containsKey("data2")) {
                long type = values.getAsLong("data2");

                mQueryPhoneNumberById.bindLong(1, dataId);
                String phoneStr = mQueryPhoneNumberById.simpleQueryForString();
                mUpdateCalllogType.bindLong(1, type);
                mUpdateCalllogType.bindLong(2, rawDobj);
                // The old type and the current number together select the call-log entries that
                // get the new type.
                mUpdateCalllogType.bindLong(3, oldType);
                mUpdateCalllogType.bindString(4, phoneStr);
                mUpdateCalllogType.execute();

                mNotifyDialerScheduler.notifyModifyCallLog();
            } else {
                Log.e("HtcContactsProvider2", "PhoneDataRowHandler:update. no number/type specified...");
            }
            return true;
        }

        // Called when a phone data row is about to be deleted
        public int delete(SQLiteDatabase btnType, Cursor cursor)
        {
            Long dataId = Long.valueOf(cursor.getLong(0));
            // The type must be read before the row is deleted. This read is outside the try, so a
            // missing row throws.
            mQueryPhoneTypeById.bindLong(1, dataId.longValue());
            long type = mQueryPhoneTypeById.simpleQueryForLong();
            try {
                mQueryIsDefaultActionByDataId.bindLong(1, dataId.longValue());
                Long defaultFlag = mQueryIsDefaultActionByDataId.simpleQueryForLong();

                long copy = defaultFlag == null ? 0L : defaultFlag.longValue();
                if (0L < copy)  {

                    mRemoveDefaultActionByDataId.bindLong(1, dataId.longValue());
                    mRemoveDefaultActionByDataId.execute();
                }
            } catch (SQLiteDoneException e) {
            } catch (Exception localException) {
            }

            // Call-log entries are cleared only if the base delete removed rows.
            int count = super.delete(btnType, cursor);

            if (count > 0) {
                // In the delete cursor, column 2 is the raw contact id and column 4 is the number.
                long rawContactId = cursor.getLong(2);
                String phoneNum = cursor.getString(4);
                mClearCalllogByNumberAndType.bindLong(1, rawContactId);
                mClearCalllogByNumberAndType.bindLong(2, type);
                mClearCalllogByNumberAndType.bindString(3, phoneNum);
                mClearCalllogByNumberAndType.execute();

                mNotifyDialerScheduler.notifyModifyCallLog();
            }

            return count;
        }
    }

}
