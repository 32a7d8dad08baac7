/*
 * Keeps a global groups table whose rows are mirrored as per-account rows in the groups table,
 * linked through global_id, while group-membership data rows carry the global id in data2. The
 * insert and update paths check titles (empty, duplicate, built-in) and return negative codes in
 * place of an id or count; a successful insert also creates the mirrored group rows. Lookup
 * helpers build SQL, read only the first row, and translate between global ids, per-account group
 * ids, raw contacts and contacts. prepareEmergency assembles an in-memory cursor of emergency
 * members, and checkAttGroupCount backfills missing group rows for a fixed address-book account,
 * guarded by a shared-preference flag.
 */
package com.android.providers.contacts;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AsusGlobalGroupManager {
	static String TAG = "AsusGlobalGroupManager";
	static boolean isSupportGlobalGroup = true;
	

	/**
	 * Negative codes returned instead of a row count or row id, so callers must test for them
	 * before using the result as an id or count.
	 */
	static int ERROR_EMPTY_TITLE = -1;
	static int ERROR_DUPLICATED_TITLE = -2;
	
	
	/**
	 * Returned when a title change targets one of the built-in titles listed in isDefaultGroup.
	 */
	static int ERROR_DEFAULT_GROUP = -3;
	
	
	/**
	 * Runs the three title checks only when values contains title, so an update of other columns
	 * alone (for example a cover) skips them all. Because the duplicate check scans the whole
	 * table, saving a group under its own current title also returns ERROR_DUPLICATED_TITLE.
	 */
	static int updateGlobalGroups(SQLiteDatabase db,Uri uri,ContentValues values,String selection,String[] selectionArgs){
		int result = -1;
		boolean isContainTitle = values.containsKey("title");
		String title = null;
		if(isContainTitle)
			title = values.getAsString("title");
		if(isContainTitle && TextUtils.isEmpty(title)){
			return ERROR_EMPTY_TITLE;
		} else if(isContainTitle && isDuplicatedName(db,title)){
			return ERROR_DUPLICATED_TITLE;
		} else{
			int _id = 0;
			//Check global group _id
			Cursor cur = null;
			try{
				// Only the first row matched by the selection is tested for built-in status. When
				// nothing matches, _id stays 0, isDefaultGroup finds no row, and the update then
				// affects zero rows.
				cur = db.query("asus_global_groups", new String[]{"_id"},
						selection,selectionArgs, null, null, null);
				if(cur != null && cur.moveToFirst()){
					_id = cur.getInt(0);
				}
			} finally{
				if(cur != null) cur.close();
			}
			if(isContainTitle && isDefaultGroup(db,_id)){
				return ERROR_DEFAULT_GROUP;
			}else{
				// Updates every row the selection matches and returns that count.
				result = db.update("asus_global_groups", values,selection, selectionArgs);
			}
		}
		
		return result;
	}
	
	
	//Insert a new group to global group table and add group reference to all account group table
	static long insertGlobalGroup(SQLiteDatabase db,Uri uri,ContentValues values){
		// Returns the new global row id, or an error code when the title is empty or already in
		// use.
		long _id = -1;
		String title = values.getAsString("title");
		if(TextUtils.isEmpty(title)){
			return ERROR_EMPTY_TITLE;
		} else if(isDuplicatedName(db,title)){
			return ERROR_DUPLICATED_TITLE;
		} else{
			// Passing title as the null-column hack lets insert succeed even if values ends up
			// holding no other columns.
			_id = db.insert("asus_global_groups", "title", values);
		} 
	
		// Mirrored group rows are created only after the global row exists, because they reference
		// its id through global_id.
		if(_id > 0){
			//Add the group reference to default account type
			long accountId = getDefaultGlobalAccountId(db);
			// Copies only the non-empty title, read-only flag and system id. If the default
			// account row is missing, accountId is 0 and the group row is still inserted with
			// account_id 0.
			ContentValues valuesGroup = new ContentValues();
			if(!TextUtils.isEmpty(values.getAsString("title")))
				valuesGroup.put("title", values.getAsString("title"));
			if(!TextUtils.isEmpty(values.getAsString("group_is_read_only")))
				valuesGroup.put("group_is_read_only", values.getAsString("group_is_read_only"));
			if(!TextUtils.isEmpty(values.getAsString("system_id")))
				valuesGroup.put("system_id", values.getAsString("system_id"));
			valuesGroup.put("global_id", _id);
			valuesGroup.put("account_id",accountId);
			db.insert("groups", null, valuesGroup);
			// Reuses the same values and changes only account_id and dirty, so the second row
			// carries the same title and global_id. The dirty flag marks that row as changed
			// locally.
			if(isATTSku()){
				long attAccountId = getAttAccountId(db);
				if(attAccountId > 0){
					valuesGroup.put("account_id",attAccountId);
					valuesGroup.put("dirty", 1);
					db.insert("groups", null, valuesGroup);
				}
			}
		}
		return _id;
	}
	
	/**
	 * Returns the _id of the fixed local account row, or 0 when that row is absent.
	 */
	private static long getDefaultGlobalAccountId(SQLiteDatabase db){
		long accountId = 0;
		Cursor c = null;
		try{
			c = db.query("accounts", new String[]{
					"_id"},
					"account_name = 'ASUS' AND " + 
					"account_type = 'asus.local.asus'",
					null, null, null, null);
				if(c != null && c.moveToFirst()){
					accountId = c.getLong(0);
				}
		} finally{
			if(c != null) c.close();
		}
		return accountId;
	}
	
	/**
	 * Returns the _id of the fixed address-book account row, or 0 when it is absent; callers test
	 * for a value above 0.
	 */
	public static long getAttAccountId(SQLiteDatabase db){
		long accountId = 0;
		Cursor c = null;
		try{
			c = db.query("accounts", new String[]{
					"_id"},
					"account_name = 'AT&T Address Book' AND " + 
					"account_type = 'com.att.aab'",
					null, null, null, null);
				if(c != null && c.moveToFirst()){
					accountId = c.getLong(0);
				}
		} finally{
			if(c != null) c.close();
		}
		return accountId;
	}
	
	
	/**
	 * Maps a membership row's global id (data2) to the group row with that global_id in the raw
	 * contact's own account. Returns 0 when either id is not positive or nothing matches. Both
	 * raw_contact_id and data2 must be present, because their Long values are unboxed.
	 */
	static long getGroupIdForAccount(SQLiteDatabase db,ContentValues values){
		long rawId = values.getAsLong("raw_contact_id");
		String mimeType = values.getAsString("mimetype");
		if (TextUtils.isEmpty(mimeType)) {
            throw new IllegalArgumentException("mimetype is required");
        }
		long groupId = 0L;
		long globalGroupId = values.getAsLong("data2");
		if(globalGroupId > 0 && rawId > 0){
			String sql = " SELECT _id FROM groups" +
					" WHERE global_id = " + globalGroupId + " AND " +
					"account_id IN ( SELECT " +
					"account_id FROM raw_contacts WHERE " + 
					"_id = " + rawId + ")";
			Cursor c = null;
			try{
				c = db.rawQuery(sql, null);
				if(c != null && c.moveToFirst()){
					groupId = c.getLong(0);
				}
			} finally{
				if(c != null) c.close();
			}
		}
		return groupId;
	}
	
	/**
	 * Reads both ids from a membership row's values and delegates to the id-based overload.
	 */
	static ContentValues getGroupInsertValues(SQLiteDatabase db,ContentValues values){
		long rawId = values.getAsLong("raw_contact_id");
		long globalGroupId = values.getAsLong("data2");
		return getGroupInsertValues(db,rawId, globalGroupId);
	}
	
	/**
	 * Builds values for a new group row in the raw contact's account: its account type, name and
	 * data set, plus the global row's title. Returns empty values when either id is not positive;
	 * a missing account row or global row leaves those columns null.
	 */
	static ContentValues getGroupInsertValues(SQLiteDatabase db,long rawId,long globalGroupId){
		ContentValues contentValues = new ContentValues();
		if(globalGroupId > 0 && rawId > 0){
			String sql = " SELECT*FROM accounts" +
					" WHERE _id = ( SELECT account_id FROM raw_contacts" +
					" WHERE _id = "+ rawId +")";
			String globalSql = " SELECT title FROM asus_global_groups WHERE " + 
					"_id = "  + globalGroupId;
			String accountType = null;
			String accountName = null;
			String dataSet = null;
			String title = null;
			Cursor c = null;
			try{
				c = db.rawQuery(sql, null);
				if(c != null && c.moveToFirst()){
					accountType = c.getString(c.getColumnIndex("account_type"));
					accountName = c.getString(c.getColumnIndex("account_name"));
					dataSet = c.getString(c.getColumnIndex("data_set"));
					
				}
			} finally{
				if(c != null) c.close();
			}
			
			if(c != null) 
				c = null;
			try{
				c = db.rawQuery(globalSql, null);
				if(c != null && c.moveToFirst()){
					title = c.getString(0);
				}
			} finally{
				if(c != null) c.close();
			}
			
			contentValues.put("account_type", accountType);
			contentValues.put("account_name", accountName);
			contentValues.put("data_set", dataSet);
			contentValues.put("title", title);
			contentValues.put("group_visible", 1);
			contentValues.put("global_id", globalGroupId);

		}
		return contentValues;
	}
	
	/**
	 * Builds values for a favorites group in the raw contact's account, linked to the global
	 * Favorites row. global_id stays null if that row does not exist. The result is empty when
	 * rawId is not positive.
	 */
	static ContentValues getFavoriteGroupInsertValues(SQLiteDatabase db,long rawId){
		ContentValues contentValues = new ContentValues();
		if(rawId > 0){
			String sql = " SELECT*FROM accounts" +
					" WHERE _id = ( SELECT account_id FROM raw_contacts" +
					" WHERE _id = "+ rawId +")";
			String globalSql = " SELECT _id FROM asus_global_groups WHERE " + 
					"title = 'Favorites'";
			String accountType = null;
			String accountName = null;
			String dataSet = null;
			String title = "Favorites";
			String groupId = null;
			Cursor c = null;
			try{
				c = db.rawQuery(sql, null);
				if(c != null && c.moveToFirst()){
					accountType = c.getString(c.getColumnIndex("account_type"));
					accountName = c.getString(c.getColumnIndex("account_name"));
					dataSet = c.getString(c.getColumnIndex("data_set"));
					
				}
			} finally{
				if(c != null) c.close();
			}
			
			if(c != null) 
				c = null;
			try{
				c = db.rawQuery(globalSql, null);
				if(c != null && c.moveToFirst()){
					groupId = c.getString(0);
				}
			} finally{
				if(c != null) c.close();
			}
			
			// Accounts of this type get a read-only group under the alternate title. When
			// favorites is 1, getGlobalGroupId(values) maps that title back to Favorites, so both
			// spellings share one global row.
			if(!TextUtils.isEmpty(accountType) && accountType.equals("com.google")){
				title = "Starred in Android";
				contentValues.put("group_is_read_only", 1);
				contentValues.put("notes",title);
			} 
				contentValues.put("favorites", 1);
				contentValues.put("account_type", accountType);
				contentValues.put("account_name", accountName);
				contentValues.put("data_set", dataSet);
				contentValues.put("title", title);
				contentValues.put("group_visible", 1);
				contentValues.put("global_id", groupId);
			
			
		} 
		return contentValues;
	}
	
	/**
	 * True only when the group's account has the local default account type. Returns false when
	 * the group or its account is missing.
	 */
	static boolean isDefaultAccount(SQLiteDatabase db,long groupId){
		boolean result = false;
		String sql = " SELECT account_type FROM accounts" +
				" WHERE _id = "+"(SELECT account_id FROM " +
						"groups WHERE _id = " + 
						groupId +")";
		Cursor c = null;
		try{
			c = db.rawQuery(sql, null);
			if(c != null && c.moveToFirst()){
				String accountType = c.getString(0);
				if(!TextUtils.isEmpty(accountType) && accountType.equals("asus.local.asus")){
					result = true;
				}
				
			}
		} finally{
			if(c != null) c.close();
		}
		
		return result;
	}
	
	/**
	 * Same lookup as isDefaultAccount, but matched against the fixed address-book account type.
	 */
	static boolean isAttAccount(SQLiteDatabase db,long groupId){
		boolean result = false;
		String sql = " SELECT account_type FROM accounts" +
				" WHERE _id = "+"(SELECT account_id FROM " +
						"groups WHERE _id = " + 
						groupId +")";
		Cursor c = null;
		try{
			c = db.rawQuery(sql, null);
			if(c != null && c.moveToFirst()){
				String accountType = c.getString(0);
				if("com.att.aab".equals(accountType)){
					result = true;
				}
				
			}
		} finally{
			if(c != null) c.close();
		}
		
		return result;
	}
	
	
	//Check whether it is default group or not
	static boolean isDefaultGroup(SQLiteDatabase db,long globalId){
		// Compares the global row's title exactly and case-sensitively against seven built-in
		// titles. A missing row gives false, so global id 0 is never treated as built-in.
		boolean result = false;
		String sql = " SELECT title FROM asus_global_groups" +
				" WHERE _id = ";
		Cursor c = null;
		try{
			c = db.rawQuery(sql+globalId, null);
			if(c != null && c.moveToFirst()){
				String title = c.getString(0);
				if(!TextUtils.isEmpty(title)){
					if(title.equals("Friends") || title.equals("Family") 
							|| title.equals("Coworkers") 
							|| title.equals("VIP")
							|| title.equals("Favorites")
							|| title.equals("Emergency contacts")
							|| title.equals("Frequent")){
						result = true;
					}
				}
			}
		} finally{
			if(c != null)
				c.close();
		}
		return result;
	}
	
	
	/**
	 * Returns null, not an empty array, when no group row references globalId, so callers must
	 * check for null.
	 */
	static long[] getGroupIdsFromId(SQLiteDatabase db,long globalId){
		long[] groupIds = null;
		String sql = " SELECT _id FROM groups" +
				" WHERE global_id = " + globalId;
		Cursor c = null;
		try{
			c = db.rawQuery(sql,null);
			if(c != null && c.moveToFirst()){
				groupIds = new long[c.getCount()];
				int i = 0;
				while(true){
					groupIds[i] = c.getLong(0);
					i++;
					if(!c.moveToNext())
						break;
				}
			}
		} finally{
			if(c != null) c.close();
		}
		return groupIds;
	}
	
	/**
	 * Deletes only from the global table. This method does not touch group rows whose global_id
	 * points at _id.
	 */
	static int deleteGlobalGroup(SQLiteDatabase db,long _id){
		int deleteNum = db.delete("asus_global_groups", "_id = " + _id, null);
		return deleteNum;
	}
	
	
	/**
	 * Doubles every single quote so text can sit inside a quoted SQL literal; for example Mom's
	 * becomes Mom''s. A null argument throws, so callers guard with TextUtils.isEmpty.
	 */
	public static String sqliteEscape(String keyWord){       
        keyWord = keyWord.replace("'", "''");
         
        return keyWord;
    }
	
	/**
	 * Returns -1 when no Favorites row exists; the title-based getGlobalGroupId returns 0 for the
	 * same case.
	 */
	public static long getFavoriteGlobalId(SQLiteDatabase db){
		String sqlFav = " SELECT _id FROM " + 
		"asus_global_groups WHERE title ='Favorites'";
		long favGlobalId = -1;
		Cursor c = null;
		try{
			c = db.rawQuery(sqlFav, null);
			if(c != null && c.moveToFirst()){
				favGlobalId = c.getLong(0);
			}
		} finally{
			if(c != null) c.close();
		}
		return favGlobalId;
	}
	
	/**
	 * Finds a group by exact title within one account and returns -1 if there is none. Only
	 * non-empty names are escaped before being quoted into the query.
	 */
	public static long getGroupIdForAccount(SQLiteDatabase db,String groupName,long accountId){
		long groupId = -1;
		groupName = !TextUtils.isEmpty(groupName) ? sqliteEscape(groupName) :groupName;
		String groupSql = " SELECT _id FROM " + 
				"groups WHERE title ='" + groupName + "' AND " + 
				"account_id = " + accountId;
		Cursor c = null;
		try{
			c = db.rawQuery(groupSql, null);
			if(c != null && c.moveToFirst()){
				groupId = c.getLong(0);
			}
		} finally{
			if(c != null) c.close();
		}
		return groupId;
	}
	
	/**
	 * Translates a group in one account into its counterpart in the raw contact's account through
	 * their shared global_id. For example, if group 12 has global_id 3 and raw contact 40 belongs
	 * to account 2, it returns the group with global_id 3 and account_id 2. Returns -1 when there
	 * is none.
	 */
	public static long getGroupIdForRawContact(SQLiteDatabase db,long groupId,long rawId){
		long resultId = -1;
		String groupSql = " SELECT _id FROM " + 
				"groups WHERE global_id = " +
				"( SELECT global_id FROM " + 
				"groups WHERE _id = " + groupId + ") AND " +
				"account_id = ( SELECT account_id" + 
				" FROM raw_contacts WHERE _id" + 
				" = " + rawId + ")";
		
		Cursor c = null;
		try{
			c = db.rawQuery(groupSql, null);
			if(c != null && c.moveToFirst()){
				resultId = c.getLong(0);
			}
		} finally{
			if(c != null) c.close();
		}
		
		return resultId;
	}
	
	/**
	 * True when the raw contact already has at least one membership data row whose data1 is
	 * groupId. Checking first lets callers skip inserting a duplicate membership.
	 */
	static boolean isGroupMembershipAlreadyExist(SQLiteDatabase db,long rawId,long groupId){
		boolean isExist = false;
		
		String sql = " SELECT _id FROM data" +
				" WHERE raw_contact_id = " + rawId +
				" AND mimetype_id = " + "( SELECT _id FROM " +
				"mimetypes WHERE mimetype = " +
				"'vnd.android.cursor.item/group_membership') AND data1" +
				" = " + groupId;
		Cursor c = null;
		try{
			c = db.rawQuery(sql, null);
			if(c != null){
				if(c.getCount() > 0) 
					isExist = true;			}
		} finally{
			if(c != null) c.close();
		}
		
		return isExist;
	}
	
	/**
	 * Sets data2 to globalId on all membership rows that point at groupId, across every raw
	 * contact. This keeps the global id stored on each membership in step with the group's
	 * global_id.
	 */
	static void updateData(SQLiteDatabase db,long groupId,long globalId){
		String whereString = "mimetype_id = " +
				"(SELECT _id FROM mimetypes" + 
				" WHERE mimetype = " +
				"'vnd.android.cursor.item/group_membership') AND data1"
				 + " = " + groupId;
		ContentValues values = new ContentValues();
		values.put("data2", globalId);
		db.update("data", values, whereString, null);
	}
	
	/**
	 * raw_contact_id must be present in values, since the Long is unboxed.
	 */
	static long getContactId (SQLiteDatabase db,ContentValues values){
		long rawId = values.getAsLong("raw_contact_id");
		return getContactId(db,rawId);
	}
	
	/**
	 * Returns 0 when no raw contact has that id.
	 */
	static long getContactId(SQLiteDatabase db,long rawId){
		long contactId = 0L;
		String sql = " SELECT contact_id FROM " +
				"raw_contacts WHERE _id" +
				" = " + rawId;
		Cursor c = null;
		try{
			c = db.rawQuery(sql, null);
			if(c != null && c.moveToFirst()){
				contactId = c.getLong(0);
			}
		} finally{
			if(c != null) c.close();
		}
		return contactId;
	}
	
	/**
	 * Collects the contact ids of raw contacts that have a membership matching both groupId and
	 * globalId. Returns null when there are none. The same contact id repeats when several of its
	 * raw contacts match.
	 */
	static long[] getContactId(SQLiteDatabase db,long groupId,long globalId){
		long[] contactIds = null;
		String sql = " SELECT contact_id FROM raw_contacts" +
				" WHERE _id IN ( SELECT raw_contact_id FROM data" + 
				" WHERE data1 = " + groupId + 
				" AND data2 = " + globalId + " AND mimetype_id" +
				" = (SELECT _id FROM mimetypes" + 
				" WHERE mimetype = '" +
				"vnd.android.cursor.item/group_membership" + 
				"'))";
		Cursor c = null;
		try{
			c = db.rawQuery(sql,null);
			if(c != null && c.moveToFirst()){
				contactIds = new long[c.getCount()];
				int i = 0;
				while(true){
					contactIds[i] = c.getLong(0);
					i++;
					if(!c.moveToNext())
						break;
				}
			}
		} finally{
			if(c != null) c.close();
		}
		return contactIds;
	}
	
	/**
	 * Translates a global-group update into group-row columns: cover_uri and title pass through,
	 * and global_group_ringtone is renamed group_ringtone. Other keys are dropped.
	 */
	static ContentValues getUpdateGroupValues(ContentValues values){
		ContentValues updateValues = new ContentValues();
		if(values.containsKey("cover_uri"))
			updateValues.put("cover_uri", values.getAsString("cover_uri"));
		if(values.containsKey("global_group_ringtone")){
			updateValues.put("group_ringtone", values.getAsString("global_group_ringtone"));
		}
		
		if(values.containsKey("title")){
			updateValues.put("title", values.getAsString("title"));
		}
		return updateValues;
	}
	
	/**
	 * Row 0 is a fixed entry whose _id is left null; it puts the number chosen by isATTSku() in
	 * both display_name and phone. When neither SIM flag is set, only that row is returned.
	 * Otherwise one row per contact in the emergency global group follows.
	 */
	static Cursor prepareEmergency(SQLiteDatabase db){
		String[] projection = new String[] { "_id",
				"display_name",
				"phone",
				"global_id" };
		
		long _index = getGlobalGroupId(db,"Emergency contacts");
		MatrixCursor cursorEmergency = new MatrixCursor(projection);
		Object[] row = new Object[projection.length];
		if(isATTSku())
			row[1] = "911";
		else 
			row[1] = "112";
		row[2] = row[1];
		row[3] = _index;
		cursorEmergency.addRow(row);

		if(!SimCardReceiver.hasIccCard1 && !SimCardReceiver.hasIccCard2)
			return cursorEmergency;

		Map<Long, EmergencyContact> datas = new HashMap<Long, EmergencyContact>();

		// Selects the phone data rows of every raw contact that holds a membership in the global
		// group titled Emergency contacts.
		String emergencyCondition = "SELECT*FROM data" +
				" WHERE raw_contact_id" +
				" IN ( SELECT raw_contact_id" +
				" FROM data WHERE " +
				"mimetype_id" +
				" = ( SELECT _id" +
				" FROM mimetypes" +
				" where mimetype" +
				" ='vnd.android.cursor.item/group_membership') AND " +
				"data2 = (SELECT _id" +
				" FROM asus_global_groups" +
				" WHERE title ='Emergency contacts')) AND " +
				"mimetype_id" +
				" = (SELECT _id" +
				" FROM mimetypes" +
				" where mimetype" +
				" ='vnd.android.cursor.item/phone_v2')";

		Cursor emergency = null;
		try {
			emergency = db.rawQuery(emergencyCondition, null);
			if (emergency != null && emergency.moveToFirst()) {
				do {
					long raw_id = emergency.getLong(emergency.getColumnIndex("raw_contact_id"));
					String data = emergency.getString(emergency.getColumnIndex("data1"));
					boolean isPrimary = emergency.getInt(emergency.getColumnIndex(
                        "is_primary")) == 1;
					// Keeps the first number seen for each raw contact, replaced by any row marked
					// primary. A replacement is a fresh object, which is why the name lookup below
					// runs again.
					if (!datas.containsKey(raw_id)) {
						EmergencyContact contact = new EmergencyContact(data);
						datas.put(raw_id, contact);
					} else {
						if (isPrimary) {
							EmergencyContact contact = new EmergencyContact(data);
							datas.put(raw_id, contact);
						}
					}

					if (datas.get(raw_id) == null) {
						continue;
					}

					// The name is looked up only when the current row is the number just kept, so
					// later non-primary numbers do not trigger a query.
					if (data != null
                        && data.equals(datas.get(raw_id).phone)) {

						// Joins contacts to raw_contacts through name_raw_contact_id, so the
						// display name comes from the raw contact that supplies the contact's
						// name, which need not be raw_id itself.
						String nameCondition = "SELECT*FROM " +
                            "(SELECT contacts._id" +
                            ", raw_contacts.display_name, " +
                            "raw_contacts._id as rawId" +
                            " FROM contacts left outer join raw_contacts" +
                            " on contacts.name_raw_contact_id" +
                            " = raw_contacts._id" +
                            ") AS contactTable WHERE _id = ( SELECT contact_id" +
                            " FROM raw_contacts WHERE _id" +
                            " = " + raw_id + ")";
						Cursor name = null;
						try {
							name = db.rawQuery(nameCondition, null);
							if (name != null && name.moveToFirst()) {
								String displayName = name.getString(1);
								datas.get(raw_id).displayName = displayName;
								datas.get(raw_id).contactId = name.getLong(0);
							}
						} finally {
							if (name != null) {
								name.close();
							}
						}
					}

				} while (emergency.moveToNext());
			}
		} finally {
			if (emergency != null) {
				emergency.close();
			}
		}

		// Emits one row per contact id, so a contact with several emergency raw contacts appears
		// once. Entries whose lookup failed keep contactId 0 and collapse into a single row. Row
		// order follows HashMap iteration.
		Set<Long> mContactSet = new HashSet<Long>();
		if (datas.size() > 0) {
			Iterator<Map.Entry<Long, EmergencyContact>> iter = datas.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<Long, EmergencyContact> pairs = iter.next();
				if (pairs.getValue() != null) {
					long contactId = pairs.getValue().contactId;
					if(!mContactSet.contains(contactId)){
						String displayName = pairs.getValue().displayName;
						String phone = pairs.getValue().phone;
						Object[] rows = new Object[projection.length];
						rows[0] = contactId;
						rows[1] = displayName;
						rows[2] = phone;
						rows[3] = _index;
						cursorEmergency.addRow(rows);
						mContactSet.add(contactId);
					}
				}
			}

		}
		
		return cursorEmergency;
	}
	
	/**
	 * Returns 0 when no title matches. The name is quoted without escaping, so it must not contain
	 * a single quote.
	 */
	private static long getGlobalGroupId(SQLiteDatabase db,String groupName){
		long globalId = 0;
		String sql = " SELECT _id FROM asus_global_groups" +
				" WHERE title = '" + groupName + "'";
		Cursor c = null;
		try{
			c = db.rawQuery(sql, null);
			if(c != null && c.moveToFirst()){
				globalId = c.getLong(0);
			}
		} finally{
			if(c != null) c.close();
		}
		
		return globalId;
	}
	
	/**
	 * Returns the group row's global_id, or 0 when the row is absent.
	 */
	static long getGlobalGroupId(SQLiteDatabase db,long id){
		long globalId = 0;
		String sql = " SELECT global_id FROM groups" +
				" WHERE _id = " + id;
		Cursor c = null;
		try{
			c = db.rawQuery(sql, null);
			if(c != null && c.moveToFirst()){
				globalId = c.getLong(0);
			}
		} finally{
			if(c != null) c.close();
		}
		return globalId;
	}
	
	/**
	 * Returns the _id of the first global row the selection matches, or 0.
	 */
	static long getGlobalGroupId(SQLiteDatabase db,String selection,String[] selectionArgs){
		long globalId = 0;
		Cursor c = null;
		try{
			c = db.query("asus_global_groups", new String[]{"_id"},
					selection, selectionArgs, null, null, null);
			if(c != null && c.moveToFirst()){
				globalId = c.getLong(0);
			}
		} finally{
			if(c != null) c.close();
		}
		return globalId;
	}
	
	/**
	 * Finds or creates the global row for a group title and returns its id. It also writes
	 * favorites=1 into the caller's values when the title is Favorites. Returns 0 for an empty
	 * title or the auto-add My Contacts group. For example, title Starred in Android with
	 * favorites 1 looks up Favorites, inserts that row if it is absent, and returns its id.
	 */
	static long getGlobalGroupId(SQLiteDatabase db,ContentValues values){
		
		
		long globalId = 0;
		String title = null;
		int groupReadOnly = 0;
		String systemId = null;
		int autoAdd = 0;
		int favorite = 0;
		if(values.containsKey("title"))
			title = values.getAsString("title");
		if(values.containsKey("group_is_read_only")){
			groupReadOnly = values.getAsInteger("group_is_read_only");
		}
		if(values.containsKey("system_id")) {
			systemId = values.getAsString("system_id");
		}
		if(values.containsKey("auto_add")){
			autoAdd = values.getAsInteger("auto_add");
		}
		if(values.containsKey("favorites")){
			favorite = values.getAsInteger("favorites");
		}
		boolean saveGroup = true;
		//An auto-add "My Contacts" group gets no global group
    	if(autoAdd == 1 && !TextUtils.isEmpty(title)){
    		if(title.equals("My Contacts")){
    			saveGroup = false;
    		}
    	}
		if(!TextUtils.isEmpty(title) && saveGroup){
			if(title.equals("Favorites")){
				values.put("favorites", 1);
			}
			if(favorite == 1 && title.equals("Starred in Android")){
				title = "Favorites";
			}
			
			String _title = sqliteEscape(title);
			String sql = " SELECT _id FROM asus_global_groups" +
					" WHERE title = '" + _title + "'";
			Cursor c = null;
			try{
				c = db.rawQuery(sql, null);
				if(c != null && c.moveToFirst()){
					globalId = c.getLong(0);
				}
			} finally{
				if(c != null) c.close();
			}
			
			// A new global row gets only the title, the read-only flag and a non-empty system id.
			if(globalId == 0){
				ContentValues insertValues = new ContentValues();
				insertValues.put("title", title);
				insertValues.put("group_is_read_only", groupReadOnly);
				if(!TextUtils.isEmpty(systemId))
					insertValues.put("system_id", systemId);
				
				globalId = db.insert("asus_global_groups", "title", insertValues);
			}
		}
		return globalId;
	}
	
	//Check whether it is favorite group or not
	static boolean isFavoriteGroup(SQLiteDatabase db,ContentValues values){
		// With no data2 the id stays 0, which matches no row, so the result is false.
		long id = 0;
		if(values.containsKey("data2")){
			id = values.getAsLong("data2");
		}
		
		return isFavoriteGroup(db,id);
	}
	
	/**
	 * True only when the global row's title is exactly Favorites.
	 */
	static boolean isFavoriteGroup(SQLiteDatabase db,long globalId){
		boolean result = false;
		String title = null;
		
		String globalSql = " SELECT title FROM asus_global_groups" +
				" WHERE _id = " + globalId;
		Cursor c = null;
		try{
			c = db.rawQuery(globalSql, null);
			if(c != null && c.moveToFirst()){
				title = c.getString(0);
			}
		} finally{
			if(c != null) c.close();
		}
		if (!TextUtils.isEmpty(title) && title.equals("Favorites")) {
			result = true;
		}	
		return result;
	}
	
	/**
	 * Exact, case-sensitive title match against every global row; any row with _id above 0 counts
	 * as a duplicate.
	 */
	private static boolean isDuplicatedName(SQLiteDatabase db,String title){
		boolean isDuplicated = false;
		long titleId = -1;
		
		
		String _title;
		
		if(TextUtils.isEmpty(title))
			_title = title;
		else 
			_title = sqliteEscape(title);
		String sql = " SELECT _id FROM asus_global_groups" +
				" WHERE title ='" + _title + "'";
		Cursor c = null;
		try{
			c = db.rawQuery(sql, null);
			if(c != null && c.moveToFirst()){
				titleId = c.getLong(0);
			}
		} finally{
			if(c != null) c.close();
		}
		
		if(titleId > 0) isDuplicated = true;
		
		return isDuplicated;
	}
	
	/**
	 * Holds the number kept for one raw contact. displayName and contactId are filled in by the
	 * later lookup, and contactId stays 0 if that lookup finds nothing.
	 */
	private static class EmergencyContact implements Comparable{
        public EmergencyContact(String phone) {
            this.phone = phone;
        }
        @Override
        public int compareTo(Object arg0) {
            return 0;
        }
        String phone;
        String displayName;
        long contactId;
    }
	
	/**
	 * Reads the SKU system property and tests for an att prefix, ignoring case. The empty default
	 * gives false.
	 */
	public static boolean isATTSku(){
		String SKU =  SystemProperties.get("ro.build.asus.sku", "");
		return SKU.toLowerCase().startsWith("att");
	}
	
	/**
	 * Returns null when no account has that id.
	 */
	public static String getAccountType(SQLiteDatabase db,long accountId){
		String accountType = null;
		String sql = " SELECT account_type FROM accounts WHERE _id =" + accountId;
		Cursor c = null;
		try{
			c = db.rawQuery(sql, null);
			if(c != null && c.moveToFirst()){
				accountType = c.getString(0);
			}
		} finally{
			if(c != null) c.close();
		}

		return accountType;
	}

	/**
	 * PREF_ATT_EXIST is -1 until the fixed account is first seen and is then set to 1, so the
	 * backfill runs once per appearance. When the account disappears, the flag goes back to -1,
	 * and adding the account again repeats the backfill. Returns true only when rows were
	 * backfilled.
	 */
	public static boolean checkAttGroupCount(Account[] accounts,SQLiteDatabase db,SharedPreferences sharedPreference){
		boolean needNotify = false;
		boolean hasATTACcount = false;
		
		for(Account account : accounts) {
        	if(account != null && "AT&T Address Book".equals(account.name) && "com.att.aab".equals(account.type)){
        		hasATTACcount = true;
            }
        }
		
		int attExist = sharedPreference.getInt("PREF_ATT_EXIST", -1);
		
		Log.d(TAG, "PREF_ATT_EXIST = " + attExist + " hasATTACcount = " + hasATTACcount);
		
		if(hasATTACcount && attExist == -1){
			// The flag is committed before the backfill, so the backfill is not retried on a later
			// call even if this one stops partway.
			sharedPreference.edit().putInt("PREF_ATT_EXIST", 1).commit();
			Log.d(TAG, "PREF_ATT_EXIST set 1");
			int cursorGloCount = 0;
			int cursorAttCount = 0;
			Cursor cursorGlobal = null;
			Cursor cursorAtt = null;
			
			long attAccountId = AsusGlobalGroupManager.getAttAccountId(db);
			Log.d(TAG, "attAccountId = " + attAccountId);
			// Creates the accounts row if it is missing, so the new group rows have an account_id
			// to reference.
			if(attAccountId <= 0){
				ContentValues values = new ContentValues();
				values.put("account_name", "AT&T Address Book");
				values.put("account_type", "com.att.aab");
				attAccountId = db.insert("accounts", null, values);
			}
			
			try{
				cursorGlobal = db.query("asus_global_groups", null, null, null, null, null, null);
				cursorAtt = db.query("groups", null, "account_id = " + attAccountId, null, null, null, null);
				if(cursorGlobal != null){
					cursorGloCount = cursorGlobal.getCount();
				}
				if(cursorAtt !=null){
					cursorAttCount = cursorAtt.getCount();
				}
				
				// The minus one allows for Frequent, which is never copied. For example, 8 global
				// rows and 5 groups gives 5 < 7, so a backfill runs; with 7 groups nothing
				// happens.
				if(cursorAttCount < cursorGloCount - 1){
					needNotify = true;
					Set<String> groupList = new HashSet<String>();
					if(cursorAtt != null && cursorAtt.moveToFirst()){
						do{
							String name = cursorAtt.getString(cursorAtt.getColumnIndex("title"));
							groupList.add(name);
						}while(cursorAtt.moveToNext());
					}
					if(cursorGlobal != null && cursorGlobal.moveToFirst()){
						do{
							ContentValues values = new ContentValues();
							
							String name = cursorGlobal.getString(cursorGlobal.getColumnIndex("title"));
							// Missing groups are detected by title rather than global_id, and
							// every inserted row is marked dirty and visible.
							if(!groupList.contains(name)){
								if(!"Frequent".equals(name)){
									Log.d(TAG, "insert name = " + name);
									String systemId = cursorGlobal.getString(cursorGlobal.getColumnIndex("system_id"));
									int is_readOnly = cursorGlobal.getInt(cursorGlobal.getColumnIndex("group_is_read_only"));
									long global_id = cursorGlobal.getInt(cursorGlobal.getColumnIndex("_id"));
									values.put("title", name);
									values.put("group_is_read_only", is_readOnly);
									values.put("system_id", systemId);
									values.put("account_id", attAccountId);
									values.put("dirty", 1);
									values.put("group_visible", 1);
									values.put("global_id", global_id);
									db.insert("groups", null, values);
								}
							}
						}while(cursorGlobal.moveToNext());
					}
				}
			} finally{
				if(cursorGlobal != null){
					cursorGlobal.close();
				}
				if(cursorAtt != null){
					cursorAtt.close();
				}
			}
		} else if (!hasATTACcount && attExist == 1){
			sharedPreference.edit().putInt("PREF_ATT_EXIST", -1).commit();
			Log.d(TAG, "PREF_ATT_EXIST set -1");
		}
		
		return needNotify;
	}
	
	/**
	 * True only when exactly one account row matches both the raw contact's account and the fixed
	 * address-book name and type. Any other count, or no match, gives false.
	 */
	static boolean isRawAttAccount(SQLiteDatabase db,long rawId){
		boolean result = true;
		String sql = " SELECT*FROM accounts" + 
                " WHERE _id = " + "(SELECT account_id" +
                " FROM raw_contacts WHERE _id = " +
                 rawId + ")" + " AND account_name = 'AT&T Address Book'" +
                 " AND account_type = 'com.att.aab'";
		Cursor c = null;
		try{
			c = db.rawQuery(sql,null);
			if(c != null && c.moveToFirst()){
				int count = c.getCount();
				if(count != 1)
					return false;
			} else return false;
		} finally{
			if(c != null) c.close();
		}
		return result;
	}
}
