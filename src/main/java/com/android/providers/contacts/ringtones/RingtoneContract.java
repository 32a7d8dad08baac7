/*
 * Defines the names shared by the ringtone code: type codes, a URI query parameter, the content
 * URI and MIME types, column names, and two projection maps. The maps turn these column names into
 * SQL, one for the ringtones table alone and one for a join against the data view. RingtoneManager
 * and Ringtone read the same Columns constants, so renaming one changes both the SQL and the
 * cursor lookups.
 */
package com.android.providers.contacts.ringtones;

import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.android.common.content.ProjectionMap;

/**
 * {@hide}
 */
public class RingtoneContract {
   /**
    * Type codes start at 0, and RINGTONE_TYPE_COUNT is one past the last. The manager rejects any
    * type at or above it.
    */
   public static final int RINGTONE_TYPE_CALL      = 0;
   public static final int RINGTONE_TYPE_SMS       = 1;
   public static final int RINGTONE_TYPE_EMAIL     = 2;
   public static final int RINGTONE_TYPE_COUNT     = 3;

   /**
    * Name of the URI query parameter that parseRingtoneType reads the type from.
    */
   public static final String QUERY_RINGTONE_TYPE  = "queryRingtoneType";
   public static final String EXTRA_RINGTONE_TYPE  = "extraRingtoneType";

   public static final String CONTENT_DIRECTORY = "ringtones";

   /**
    * The contacts authority URI with "ringtones" appended.
    */
   public static final Uri CONTENT_URI =
           Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, CONTENT_DIRECTORY);

   public static final String CONTENT_TYPE = "vnd.android.cursor.dir/ringtone";
   public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/ringtone";

   /**
    * Starts with the six ringtone columns and then adds contact fields, such as names, photo, sort
    * keys, starred state and last contact time, for list display.
    */
   public static final String[] RINGTONE_CONTACTS_QUERY_PROJECTION  = {
           Columns._ID,
           Columns.CONTACT_ID,
           Columns.RAW_CONTACT_ID,
           Columns.IS_PRIMARY_RINGTONE,
           Columns.RINGTONE_TYPE,
           Columns.RINGTONE,
           Data.DISPLAY_NAME,
           Data.LAST_TIME_CONTACTED,
           "last_contacted_data_type",
           Data.DISPLAY_NAME_ALTERNATIVE,
           Data.PHOTO_ID,
           ContactsContract.Data.PHOTO_URI,
           ContactsContract.Data.SORT_KEY_ALTERNATIVE,
           ContactsContract.Data.SORT_KEY_PRIMARY,
           Data.STARRED
   };

   /**
    * Column names in the ringtones table; the row id is "ringtone_id", not "_id".
    */
   public static class Columns {
       public static final String _ID = "ringtone_id";
       public static final String CONTACT_ID = "contact_id";
       public static final String RAW_CONTACT_ID = "raw_contact_id";
       public static final String IS_PRIMARY_RINGTONE = "is_primary_ringtone";
       public static final String RINGTONE_TYPE = "ringtone_type";
       public static final String RINGTONE = "ringtone";
   }

   /**
    * The contact and raw contact ids are qualified with the "ringtones" table name. In a query
    * that joins another table with the same column names, an unqualified name would be ambiguous.
    */
   public static final ProjectionMap sRingtonesProjectionMap = ProjectionMap.builder()
           .add(Columns._ID)
           .add(Columns.CONTACT_ID, "ringtones" + '.' + Columns.CONTACT_ID)
           .add(Columns.RAW_CONTACT_ID, "ringtones" + '.' + Columns.RAW_CONTACT_ID)
           .add(Columns.IS_PRIMARY_RINGTONE)
           .add(Columns.RINGTONE_TYPE)
           .add(Columns.RINGTONE)
           .build();

   /**
    * For the data-view join, the two ids are taken from "view_data" and the other ringtone columns
    * stay unqualified.
    */
   public static final ProjectionMap sDataViewRingtonesProjectionMap = ProjectionMap.builder()
           .add(RawContacts.RAW_CONTACT_IS_USER_PROFILE)
           .add(RawContacts.ACCOUNT_NAME)
           .add(RawContacts.ACCOUNT_TYPE)
           .add(RawContacts.DATA_SET)
           .add(Data.DISPLAY_NAME)
           .add(Data.DISPLAY_NAME_ALTERNATIVE)
           .add(Data.DISPLAY_NAME_SOURCE)
           .add(Data.IN_VISIBLE_GROUP)
           .add(Data.LAST_TIME_CONTACTED)
           .add("last_contacted_data_type")
           .add(Data.PHOTO_ID)
           .add(Data.PHOTO_FILE_ID)
           .add(Data.PHOTO_URI)
           .add(Data.PHOTO_THUMBNAIL_URI)
           .add(Data.SORT_KEY_ALTERNATIVE)
           .add(Data.SORT_KEY_PRIMARY)
           .add(Data.STARRED)
           .add(Columns._ID)
           .add(Columns.CONTACT_ID, "view_data" + '.' + Columns.CONTACT_ID)
           .add(Columns.RAW_CONTACT_ID, "view_data" + '.' + Columns.RAW_CONTACT_ID)
           .add(Columns.IS_PRIMARY_RINGTONE)
           .add(Columns.RINGTONE_TYPE)
           .add(Columns.RINGTONE)
           .build();
}
