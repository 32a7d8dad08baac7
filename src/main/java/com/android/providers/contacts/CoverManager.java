/*
 * Decides and stores cover-image URIs for contacts and groups in the contacts database. For a
 * contact, getContactCoverUri first reads a user choice from contacts_cover_setting. Without one,
 * getNewCover runs getNewCoverForRaw for each raw contact. That method ranks a kept user cover, an
 * account-based default, a group cover and a random built-in cover, and writes its pick into the
 * raw contact's cover data row; the highest cover type then wins. Group covers are read from
 * groups or the global-group table and filled lazily with a random group cover when empty.
 * updateContactCoverUri applies explicit choices and records them in contacts_cover_setting, so
 * later reads return them without recomputing.
 */
package com.android.providers.contacts;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

public class CoverManager {

	/**
	 * Tag for the error logged when updateContactCoverUri rejects a cover URI.
	 */
	private static String TAG = "CoverManager";

    private static final Uri sFBContentUri = Uri.parse("content://com.asus.AMAX.SNS/contact_cover");
    private static final Uri sFBPhotoUri = Uri.parse("content://com.asus.AMAX.SNS/contact_recent_photo");


    /**
     * Returns the cover_uri stored on the groups row with this _id. When the row is absent or its
     * cover_uri is null, a random group cover is chosen and written back through
     * updateGroupCoverUri, so the next call returns the same URI instead of a fresh random one.
     */
    static String getGroupCoverUri(SQLiteDatabase db, String groupId) {
        String cover_uri = null;

        Cursor c = db.query("groups", new String[]{
                "cover_uri"
            },"_id = ?", new String[]{groupId}, null, null, null);

        try {
            if((c != null) &&(c.getCount() > 0)) {
                c.moveToFirst();
                cover_uri = c.getString(0);
            }
        } finally {
             c.close();
        }

        if (cover_uri == null) {
            cover_uri = getGroupDefaultRandomCover();
            updateGroupCoverUri(db, groupId, cover_uri);
        }

        return cover_uri;
    }


    /**
     * Same lookup against asus_global_groups keyed by the global id. A null cover is replaced by a
     * random group cover and persisted to the global row and to every groups row sharing that
     * global id.
     */
    static String getGlobalGroupCoverUri(SQLiteDatabase db, String globalId){
        String cover_uri = null;

        Cursor c = db.query("asus_global_groups", new String[]{
                "cover_uri"
            },"_id = ?", new String[]{globalId}, null, null, null);

        try {
            if((c != null) &&(c.getCount() > 0)) {
                c.moveToFirst();
                cover_uri = c.getString(0);
            }
        } finally {
             c.close();
        }

        if (cover_uri == null) {
            cover_uri = getGroupDefaultRandomCover();
            updateGlobalGroupCoverUri(db, globalId, cover_uri);
        }

        return cover_uri;
    }


    /**
     * Returns a pair {coverUri, coverType as a decimal string}. A contacts_cover_setting row with
     * a non-null cover_uri, which is written only for user-set covers, takes precedence. Otherwise
     * the cover is recomputed per raw contact through getNewCover.
     */
    static String[] getContactCoverUri(Context context, SQLiteDatabase db, String contactId, String configure) {
        String cover_uri = null;
        int cover_type = 4;

        final Cursor c = db.query("contacts_cover_setting", null,
                "contact_id" + " = ?", new String[]{contactId}, null, null, null);

        try {
            if (c != null) {
                if (c.moveToFirst()){
                    cover_uri = c.getString(c.getColumnIndex("cover_uri"));
                    cover_type = c.getInt(c.getColumnIndex("cover_type"));
                }
            }
        }finally{
            if(c!=null){
                c.close();
            }
        }

        if (cover_uri == null) {
            CoverItem oldCover = null;
            final Cursor c2 = db.rawQuery("select*from data where mimetype_id = "
                    + "( select _id from mimetypes where mimetype = 'vnd.android.cursor.item/cover') "
                    + "AND raw_contact_id IN "
                    + " (  select contact_id from raw_contacts where contact_id = ? ) "
                    + "order by data2 desc", new String[]{contactId});

            try {
                if (c2 != null) {
                    if (c2.moveToFirst()){
                        String oldCoverUri = c2.getString(c2.getColumnIndex("data1"));
                        int oldCoverType = c2.getInt(c2.getColumnIndex("data2"));
                        oldCover = new CoverItem(oldCoverUri , oldCoverType);
                    }
                }
            }finally{
                if(c2!=null){
                    c2.close();
                }
            }
            // getNewCover both picks and stores covers, so this read path can write cover data
            // rows as a side effect.
            CoverItem newCover = getNewCover(context, db, contactId, configure);
            return new String[]{ newCover.coverUri, String.valueOf(newCover.coverType)};
        } else {
            return new String[]{ cover_uri, String.valueOf(cover_type)};
        }
    }

    /**
     * Collects one CoverItem per raw contact of the contact and returns the one with the largest
     * coverType. Example: raw contacts yielding types 0, 1 and 2 sort to [0, 1, 2], and the type-2
     * item is returned. Collections.sort is stable, so among equal types the last raw contact in
     * cursor order wins. With no raw contacts, a random contact cover of type 0 is returned and
     * nothing is written.
     */
    private static CoverItem getNewCover(Context context, SQLiteDatabase db, String contactId, String configure) {
        ArrayList<CoverItem> coverArray = new ArrayList<CoverItem>();

        final Cursor rawCursor = db.query("raw_contacts", new String[]{
                "_id"
            },"contact_id = ?", new String[]{contactId}, null, null, null);

        try {
            if (rawCursor != null) {
                if (rawCursor.moveToFirst()) {
                    do {
                        long rawId = rawCursor.getLong(0);
                        coverArray.add(getNewCoverForRaw(context, db, contactId, rawId, configure));
                     } while (rawCursor.moveToNext());
                }
            }
        } finally {
            if (rawCursor != null) {
                rawCursor.close();
            }
        }

        CoverItem item;
        if (coverArray.size() > 0){
            Collections.sort(coverArray);
            item = coverArray.get(coverArray.size()-1);
        } else {
            item =  new CoverItem(getDefaultRandomCover(), 0);
        }
        return item;
    }



    /**
     * Picks the cover for one raw contact and keeps its cover data row in step. The existing row
     * supplies data1 (URI), data2 (type) and data3 (1 when set by the user). Priority: an old
     * cover of type 4 or flagged user-set is kept. Otherwise the account check gives type 2, then
     * the first qualifying group cover gives type 1, then a random contact cover gives type 0.
     */
    private static CoverItem getNewCoverForRaw(Context context, SQLiteDatabase db, String contactId, long rawId, String configure) {
        // Get the info from DB
        CoverItem itemOld = null;
        CoverItem itemNew = null;
        boolean isUserSet = false;
        final Cursor dataCursor = db.query("data", null,
                "raw_contact_id = " + rawId + " AND mimetype_id = ( select _id from mimetypes where mimetype = 'vnd.android.cursor.item/cover') "
                ,  null, null, null, null);
        try {
          if (dataCursor != null) {
                if (dataCursor.moveToFirst()) {
                    String coverUri = dataCursor.getString(dataCursor.getColumnIndex("data1"));
                    int coverType = dataCursor.getInt(dataCursor.getColumnIndex("data2"));

                    if (dataCursor.getInt(dataCursor.getColumnIndex("data3")) == 1) {
                        isUserSet = true;
                    } else {
                        isUserSet = false;
                    }
                    itemOld = new CoverItem(coverUri , coverType);
                }
            }
        }finally{
            if(dataCursor!=null){
                dataCursor.close();
            }
        }

        // Type 4 is the caller-supplied URI from updateContactCoverUri, so it is kept even when
        // data3 is not 1.
        if (itemOld != null && (itemOld.coverType == 4 || isUserSet)) {
            //"user has set the cover"
            itemNew = itemOld;
        }

        if (itemNew == null && isFacebookForRaw(db, rawId)) {
            //"contact is Facebook type"
            String uri = getDefaultFacebookCover();
            if (uri != null) {
                itemNew = new CoverItem(uri , 2);
            }
        }

        if (itemNew == null) {
            //"use the group cover"
            String uri = getGroupCoverUriForRaw(db, rawId);
            if (uri != null) {
                itemNew = new CoverItem(uri , 1);
            }
        }

        // getDefaultRandomCover never returns null, so itemNew is non-null after this step; the
        // comparisons below dereference it.
        if (itemNew == null) {
            //"contact don't have any groups"
            String uri = getDefaultRandomCover();
            if (uri != null) {
                itemNew = new CoverItem(uri , 0);
            }
        }

        // Two random covers count as equal, so a contact keeps its first random pick instead of
        // being reshuffled and rewritten on every read. Otherwise a changed type or URI overwrites
        // the row with data3 set to 0, and a raw contact with no cover row gets one inserted. An
        // unchanged cover writes nothing.
        if (itemOld != null && itemOld.coverType == 0 && itemNew.coverType == 0 ) {
            //"Compact the a lot of random covers"
            itemNew = itemOld;
        } else if (itemOld != null && (itemNew.coverType != itemOld.coverType || !TextUtils.equals(itemNew.coverUri, itemOld.coverUri)) ) {
            //"update the cover for this contact"
            updateContactCoverInData(db, contactId, rawId, itemNew.coverType, itemNew.coverUri, false);
        } else if (itemOld == null) {
            //"Insert the cover for this contact"
            insertContactCoverInData(db, rawId, itemNew.coverType, itemNew.coverUri);
        }

        return itemNew;
    }


    /**
     * Walks the groups the raw contact belongs to (group-membership data rows whose data1 is the
     * group _id). It returns the cover of the first group whose auto_add is 0 and skips groups
     * with auto_add set. A qualifying group with no cover gets a random group cover, saved on its
     * global group when global groups are enabled and on the group otherwise. Returns null when no
     * group qualifies.
     */
    private static String getGroupCoverUriForRaw(SQLiteDatabase db, long rawId) {
        String cover_uri = null;

        final Cursor groupCursor = db.rawQuery("select*from groups where _id IN (select data1 from data" +
            " where mimetype_id = (select _id from mimetypes " +
                "where mimetype ='vnd.android.cursor.item/group_membership') AND raw_contact_id = ?)",
                new String[]{String.valueOf(rawId)});

        try {
            if (groupCursor != null) {
                if (groupCursor.moveToFirst()) {
                    do {
                        long groupId = groupCursor.getLong(groupCursor.getColumnIndex("_id"));
                        int autoAdd = groupCursor.getInt(groupCursor.getColumnIndex("auto_add"));
                        if(autoAdd == 0){
                            cover_uri = groupCursor.getString(groupCursor.getColumnIndex("cover_uri"));
                            if (cover_uri == null) {
                                cover_uri = getGroupDefaultRandomCover();
                                if (AsusGlobalGroupManager.isSupportGlobalGroup) {
                                    long globalId = groupCursor.getLong(groupCursor.getColumnIndex("global_id"));
                                    updateGlobalGroupCoverUri(db, String.valueOf(globalId), cover_uri);
                                } else {
                                    updateGroupCoverUri(db, String.valueOf(groupId), cover_uri);
                                }
                            }
                        }
                        // cover_uri stays null for skipped groups, so the loop continues until a
                        // qualifying group is found or the cursor ends.
                        if (cover_uri != null){
                            break;
                        }
                  } while (groupCursor.moveToNext());
                }
            }
        }finally{
            if(groupCursor!=null){
                groupCursor.close();
            }
        }

        return cover_uri;
    }


    /**
     * True when this raw contact belongs to an account of the account type tested here. Any
     * matching row suffices, so the loop returns on its first pass.
     */
    private static boolean isFacebookForRaw(final SQLiteDatabase db, final long rawId) {
        final Cursor cursor = db.rawQuery("select*from raw_contacts where _id = "+ rawId
                + " AND account_id = (select _id from accounts where account_type = 'com.facebook.auth.login')", null);
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int size =cursor.getCount();
                    do {
                        if (size > 0){
                            return true;
                        }
                  } while (cursor.moveToNext());
                }
            }
        }finally{
            if(cursor!=null){
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Returns column 0 of the first raw contact of this contact in that account type, or -1 when
     * there is none. updateContactCoverUri uses the result as the raw contact that receives a
     * type-2 cover.
     */
    private static long isFacebook(final SQLiteDatabase db, final String contactId) {
        final Cursor cursor = db.rawQuery("select*from raw_contacts where contact_id = ?"
                + " AND account_id = (select _id from accounts where account_type = 'com.facebook.auth.login')",
                new String[]{contactId});
        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(0);
                        int size =cursor.getCount();
                        if (size > 0){
                            return id;
                        }
                  } while (cursor.moveToNext());
                }
            }
        }finally{
            if(cursor!=null){
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Math.random() lies in [0,1), so the cast gives 0..5 and the case value 1..6. Every case is
     * covered and the result is never null. Example: 0.5 * 6 = 3.0, cast to 3, plus 1 gives
     * contact_cover_4.
     */
    private static String getDefaultRandomCover() {
        String uri = null;
        int random = (int) (Math.random() * 6) + 1;
        switch(random) {
          case 1 :
            uri = "android.resource://com.asus.contacts/drawable/contact_cover_1";
             break;
          case 2 :
            uri = "android.resource://com.asus.contacts/drawable/contact_cover_2";
             break;
          case 3 :
            uri = "android.resource://com.asus.contacts/drawable/contact_cover_3";
             break;
          case 4 :
            uri = "android.resource://com.asus.contacts/drawable/contact_cover_4";
             break;
          case 5 :
            uri = "android.resource://com.asus.contacts/drawable/contact_cover_5";
             break;
          case 6 :
            uri = "android.resource://com.asus.contacts/drawable/contact_cover_6";
             break;
        }
        return uri;
    }

    /**
     * Same selection over the six group covers; the result is likewise never null.
     */
    private static String getGroupDefaultRandomCover() {
        String uri = null;
        int random = (int) (Math.random() * 6) + 1;
        switch(random) {
          case 1 :
            uri = "android.resource://com.asus.contacts/drawable/group_cover_1";
             break;
          case 2 :
            uri = "android.resource://com.asus.contacts/drawable/group_cover_2";
             break;
          case 3 :
            uri = "android.resource://com.asus.contacts/drawable/group_cover_3";
             break;
          case 4 :
            uri = "android.resource://com.asus.contacts/drawable/group_cover_4";
             break;
          case 5 :
            uri = "android.resource://com.asus.contacts/drawable/group_cover_5";
             break;
          case 6 :
            uri = "android.resource://com.asus.contacts/drawable/group_cover_6";
             break;
        }
        return uri;
    }

    /**
     * Type-2 cover, used for raw contacts matched by isFacebookForRaw and for explicit type-2
     * requests.
     */
    private static String getDefaultFacebookCover(){
        return "android.resource://com.asus.contacts/drawable/fb_unknown_cover";
    }

    /**
     * Stores coverUri and returns the number of rows updated, or 0 without writing when either
     * argument is empty. With global groups enabled, the group id is mapped to its global id. The
     * global row and every groups row with that global id then get the URI, and only the
     * global-table count is returned. groupId must parse as a long on that path.
     */
    static int updateGroupCoverUri(SQLiteDatabase db, String groupId, String coverUri){
        int column = 0;

        if (TextUtils.isEmpty(groupId) || TextUtils.isEmpty(coverUri)) return column;

        final ContentValues coverValues = new ContentValues();
        coverValues.put("cover_uri", coverUri);

        if (AsusGlobalGroupManager.isSupportGlobalGroup){
            long globalId = AsusGlobalGroupManager.getGlobalGroupId(db, Long.parseLong(groupId));
            column = db.update("asus_global_groups", coverValues,  "_id = " + globalId, null);
            db.update("groups", coverValues,  "global_id = " + globalId, null);
        } else {
            column = db.update("groups", coverValues,  "_id = ?", new String[]{groupId});
        }

        return column;
    }

    /**
     * Maps a request in values to a group cover: type 0 chooses a random group cover and type 4
     * uses the caller's cover_uri. Returns -1 without writing when cover_type is absent. Any other
     * type leaves the URI null, so the String overload returns 0.
     */
    static int updateGroupCoverUri(SQLiteDatabase db, String groupId, ContentValues values) {
        int result = -1;

        if (!values.containsKey("cover_type")) return result;

        String coverUri = null;
        int coverType = values.getAsInteger("cover_type");
        if (coverType == 0) {
            coverUri = getGroupDefaultRandomCover();
        } else if (coverType == 4) {
            coverUri = values.getAsString("cover_uri");
        }

        result = updateGroupCoverUri(db, groupId, coverUri);
        return result;
    }

    /**
     * Global-group counterpart of the method above, with the same -1 and 0 results.
     */
    static int updateGlobalGroupCoverUri(SQLiteDatabase db, String globalId, ContentValues values) {
        int result = -1;

        if (!values.containsKey("cover_type")) return result;

        String coverUri = null;
        int coverType = values.getAsInteger("cover_type");
        if (coverType == 0) {
            coverUri = getGroupDefaultRandomCover();
        } else if (coverType == 4) {
            coverUri = values.getAsString("cover_uri");
        }

        result = updateGlobalGroupCoverUri(db, globalId, coverUri);
        return result;
    }

    /**
     * Writes the URI to the global row and to all groups rows linked to it. Returns the
     * global-table count, or 0 when either argument is empty.
     */
    static int updateGlobalGroupCoverUri(SQLiteDatabase db, String globalId, String coverUri){
        int column = 0;

        if (TextUtils.isEmpty(globalId) || TextUtils.isEmpty(coverUri)) return column;

        final ContentValues coverValues = new ContentValues();
        coverValues.put("cover_uri", coverUri);
        column = db.update("asus_global_groups", coverValues,  "_id = ?", new String[]{globalId});
        db.update("groups", coverValues,  "global_id = ?", new String[]{globalId});
        return column;
    }



    /**
     * Applies an explicit cover choice. Type 0 puts a random contact cover on the name raw
     * contact. Type 2 puts the account default on that account's raw contact. Type 1 uses the
     * chosen group's cover (values key groupId, read as a global id when global groups are
     * enabled) on the member raw contact. Type 4 puts the caller's cover_uri on the name raw
     * contact. Returns -1 without cover_type and -2 when the URI fails isValidUri, which includes
     * any other type because it leaves the URI null. Otherwise returns updateContactCoverInData's
     * count, with the user-set flag on.
     */
    static int updateContactCoverUri(Context mContext, SQLiteDatabase db, String contactId, ContentValues values) {
        int result = -1;

        if (!values.containsKey("cover_type")) return result;

        long mainRaw = -1;
        String coverUri = null;
        int coverType = values.getAsInteger("cover_type");
        if (coverType==0) {
            coverUri = getDefaultRandomCover();
            mainRaw = getMainRawId(db, contactId);
        } else if (coverType==2) {
            mainRaw = isFacebook(db, contactId);
            coverUri = getDefaultFacebookCover();
        } else if (coverType==1) {
            if (AsusGlobalGroupManager.isSupportGlobalGroup) {
                String globalId = values.getAsString("groupId");
                coverUri = getGlobalGroupCoverUri(db, globalId);
                mainRaw = getRawIdInGlobalGroupForContact(db, contactId, globalId);
            } else {
                String groupId = values.getAsString("groupId");
                coverUri =  getGroupCoverUri(db, groupId);
                mainRaw = getRawIdInGroupForContact(db, contactId, groupId);
            }
        } else if (coverType==4) {
            coverUri = values.getAsString("cover_uri");
            mainRaw = getMainRawId(db, contactId);
        }


        if (!isValidUri(coverUri)) {
            Log.e(TAG, "coverUri = " + coverUri);
            result =  -2;
        } else {
            result = updateContactCoverInData(db, contactId, mainRaw, coverType, coverUri, true);
        }
        return result;
    }

    /**
     * Upserts the user's choice into contacts_cover_setting keyed by contact_id;
     * getContactCoverUri reads this table before anything else. contact_id is added only on insert
     * because the update already selects by it.
     */
    private static void updateContactCoverSetting(SQLiteDatabase db, String contactId, long rawId, String coverUri, int coverType) {
        ContentValues values = new ContentValues();
        values.put("cover_type", coverType);
        values.put("cover_uri", coverUri);
        values.put("raw_contact_id", rawId);

        final Cursor cursor = db.query("contacts_cover_setting", null,
                "contact_id" + " = ?", new String[]{contactId}, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                        db.update("contacts_cover_setting", values, "contact_id" + " = ?", new String[]{contactId});

            } else {
                values.put("contact_id", contactId);
                db.insert("contacts_cover_setting", null, values);
            }
        }finally{
            if(cursor!=null){
                cursor.close();
            }
        }
    }

    /**
     * Returns the first raw contact of this contact that has a membership row whose data1 equals
     * groupId, or -1 when none is a member.
     */
    private static long getRawIdInGroupForContact(SQLiteDatabase db, String contactId, String groupId) {
        long rawId = -1;
        final Cursor rawCursor = db.query("data", new String[]{
                "raw_contact_id"
            },"raw_contact_id IN ( select _id from raw_contacts where contact_id = ?) "
        + "AND mimetype_id = ( select _id from mimetypes where mimetype = " + "'vnd.android.cursor.item/group_membership') AND data1 = ?",
        new String[]{contactId, groupId}, null, null, null);

        try {
            if (rawCursor != null) {
                if (rawCursor.moveToFirst()){
                    rawId = rawCursor.getLong(0);
                }
            }
        } finally {
            if (rawCursor != null) {
                rawCursor.close();
            }
        }
        return rawId;
    }

    /**
     * Same as above, but matches the membership row's data2 against the global group id.
     */
    private static long getRawIdInGlobalGroupForContact(SQLiteDatabase db, String contactId, String globalId) {
        long rawId = -1;
        final Cursor rawCursor = db.query("data", new String[]{
                "raw_contact_id"
            },"raw_contact_id IN ( select _id from raw_contacts where contact_id = ?) "
        + "AND mimetype_id = ( select _id from mimetypes where mimetype = " + "'vnd.android.cursor.item/group_membership') AND data2 = ?",
        new String[]{contactId, globalId}, null, null, null);

        try {
            if (rawCursor != null) {
                if (rawCursor.moveToFirst()){
                    rawId = rawCursor.getLong(0);
                }
            }
        } finally {
            if (rawCursor != null) {
                rawCursor.close();
            }
        }
        return rawId;
    }


    /**
     * Returns 0 without writing when mainRaw is not positive, which is where the -1 from the
     * lookup helpers ends up. Otherwise it updates the raw contact's cover data row (URI in data1,
     * type in data2, user flag in data3), or inserts one if missing, and returns the affected
     * count. User-set covers are also mirrored into contacts_cover_setting, so getContactCoverUri
     * returns them directly.
     */
    private static int updateContactCoverInData(SQLiteDatabase db, String contactId, long mainRaw, int coverType, String coverUri, boolean isUserSet) {
        int column = 0;
        if (mainRaw <= 0) return column;

        String selectionUpdate = "raw_contact_id = " + mainRaw + " AND mimetype_id = "
        + "( select _id from mimetypes where mimetype = 'vnd.android.cursor.item/cover')";

        final ContentValues dataValues = new ContentValues();
        dataValues.put("data1", coverUri);
        dataValues.put("data2", coverType);
        dataValues.put("data3", isUserSet ? 1 : 0);

        // Update the existing cover row, or insert one if there is none
        final Cursor dataCursor = db.query("data", null, selectionUpdate, null, null, null, null);
        try {
            if (dataCursor != null && dataCursor.getCount() >0) {
                column = db.update("data", dataValues, selectionUpdate, null );
            } else {
                column = insertContactCoverInData(db, mainRaw, coverType, coverUri);
            }
        } finally {
            if (dataCursor != null) {
                dataCursor.close();
            }
        }

        if (isUserSet){
            updateContactCoverSetting(db, contactId, mainRaw, coverUri, coverType);
        }
        return column;
    }

    /**
     * Returns the contact's name_raw_contact_id, the raw contact that receives user-chosen type 0
     * and type 4 covers, or -1 when the contact is absent.
     */
    private static long getMainRawId(SQLiteDatabase db, String contactId) {
        long rawId = -1;
        final Cursor c = db.query("contacts", new String[]{
                "name_raw_contact_id"
            },"_id = ?", new String[]{contactId}, null, null, null);

        try{
            if(c != null){
                if(c.moveToFirst()){
                    rawId = c.getLong(0);
                }
            }
        }finally{
            if(c!=null){
                c.close();
            }
        }
        return rawId;
    }

    private static boolean isValidUri(String coverUri) {
        if (coverUri != null){
            if (coverUri.startsWith("android.resource://")
                  || coverUri.startsWith("content://com.asus.AMAX.SNS/")
                  || coverUri.startsWith("file://")
                  || coverUri.startsWith("content://media/external/images/media/"))
            return true;
        }
        return false;
    }

     /**
      * Inserts a cover data row for the raw contact with the cover mimetype id. Returns 1 on
      * success and 0 when insert reports no positive row id.
      */
     private static int insertContactCoverInData(SQLiteDatabase db, long rawContactId, int type, String uri) {
        int coverTypeId = getCoverMimetypeId(db, "vnd.android.cursor.item/cover");
        final ContentValues coverValues = new ContentValues();
        coverValues.put("raw_contact_id", rawContactId);
        coverValues.put("mimetype_id", coverTypeId);
        coverValues.put("data2", type);
        coverValues.put("data1", uri);

        long coverItemRowId = db.insert("data", null, coverValues);

        if (coverItemRowId > 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Looks up the _id of the cover mimetype, returning 0 when the mimetypes table has no such
     * row.
     */
    private static int getCoverMimetypeId(SQLiteDatabase db,final String mimeType) {
        String selectionSimType = "select _id from mimetypes where mimetype ='vnd.android.cursor.item/cover'";

        Cursor simMimeTypeCursor = db.rawQuery(selectionSimType, null);
        int simTypeId = 0;
        try {
            if((simMimeTypeCursor != null) && simMimeTypeCursor.moveToFirst()) {
                simTypeId = simMimeTypeCursor.getInt(0);
            }
        } finally {
            if (simMimeTypeCursor != null) {
                simMimeTypeCursor.close();
            }
        }

        return simTypeId;
    }

    /**
     * Cover candidate ordered by coverType alone, ascending, which lets getNewCover take the last
     * element as the highest type.
     */
    private static class CoverItem implements Comparable{
        public String coverUri;
        public int coverType;

        public CoverItem(String uri, int type) {
            coverUri = uri;
            coverType = type;
        }

        @Override
        public int compareTo(Object another) {
            CoverItem other = (CoverItem)another;
            return this.coverType - other.coverType;
        }
    }


    /**
     * Adds an orientation suffix to built-in resource URIs only; other URIs come back unchanged. A
     * configure containing "landscape" gives _land, and anything else, including null or empty,
     * gives _port. Example: .../contact_cover_3 with configure "orientation=landscape" becomes
     * .../contact_cover_3_land.
     */
    public static String getConfigureUri (String uri, String configure) {
        String result = uri;
        if (isDefaultUri(uri)) {
            if (!TextUtils.isEmpty(configure) && configure.contains("landscape")) {
                result += "_land";
            } else {
                result += "_port";
            }
        }

        return result;
    }

    /**
     * Built-in covers are exactly the android.resource URIs produced by the random and default
     * helpers above.
     */
    private static boolean isDefaultUri(String uri) {
        return uri.startsWith("android.resource://");
    }

}
