/*
 * Adds a per-token result cache to the smart-dial lookup and routes query modes to it. Tokens in
 * the suggest table with count of at least 500 get their matches precomputed into the cache table.
 * syncCache rebuilds dirty ones with getInsertString and drops dirty low-count ones. queryCache
 * then answers from the cache and falls back to the wrapped port when nothing matches. Table names
 * come from the current locale through mLangTypeHelper, and every query is filtered by the sort_by
 * value held in mSortByHelper, which query resets on each call.
 */
package com.android.providers.contacts;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

class SmartDialPluginICSCacheWrapper extends SmartDialPluginCacheWrapper {

	protected SmartDialPluginSortByHelper mSortByHelper;
	protected SmartDialPluginLangTypeHelper mLangTypeHelper;

	SmartDialPluginICSCacheWrapper(SmartDialPluginPort p) {
		super(p);
		mSortByHelper = new SmartDialPluginSortByHelper();
		mLangTypeHelper = new SmartDialPluginLangTypeHelper();
	}

	/**
	 * After the base table and token index exist, the index is replaced: the table gains sort_by
	 * (default -1) and lookup, and the new index on (sort_by, token) matches the WHERE clauses
	 * below, which test sort_by and then token.
	 */
	protected void createLookupCache(SQLiteDatabase db) {
		super.createLookupCache(db);

		// Must follow the super call, which is what creates this index.
		db.execSQL("DROP INDEX IF EXISTS smartDial_lookupCacheIndex");

		db.execSQL("ALTER TABLE " + "lookupCache" + " ADD " + "sort_by" + " INTEGER NOT NULL DEFAULT -1;");
		db.execSQL("ALTER TABLE " + "lookupCache" + " ADD lookup TEXT;");

		db.execSQL("CREATE INDEX smartDial_lookupCacheIndex2" + " ON " + "lookupCache" + " (" + "sort_by" + ", "
				+ "token" + ");");
	}
	
	protected void createLookupCacheTWN(SQLiteDatabase db) {
		super.createLookupCacheTWN(db);

		db.execSQL("DROP INDEX IF EXISTS smartDial_lookupCacheIndexTWN");

		db.execSQL("ALTER TABLE " + "lookupCacheTWN" + " ADD " + "sort_by" + " INTEGER NOT NULL DEFAULT -1;");
		db.execSQL("ALTER TABLE " + "lookupCacheTWN" + " ADD lookup TEXT;");

		db.execSQL("CREATE INDEX smartDial_lookupCacheIndex2TWN" + " ON " + "lookupCacheTWN" + " (" + "sort_by" + ", "
				+ "token" + ");");
	}
	
	protected void createLookupCacheCHN(SQLiteDatabase db) {
		super.createLookupCacheCHN(db);

		db.execSQL("DROP INDEX IF EXISTS smartDial_lookupCacheIndexCHN");

		db.execSQL("ALTER TABLE " + "lookupCacheCHN" + " ADD " + "sort_by" + " INTEGER NOT NULL DEFAULT -1;");
		db.execSQL("ALTER TABLE " + "lookupCacheCHN" + " ADD lookup TEXT;");

		db.execSQL("CREATE INDEX smartDial_lookupCacheIndex2CHN" + " ON " + "lookupCacheCHN" + " (" + "sort_by" + ", "
				+ "token" + ");");
	}

	/**
	 * Same steps as the cache tables, but only sort_by is added; the TWN and CHN versions below
	 * repeat them for their own tables.
	 */
	protected void createLookupSuggest(SQLiteDatabase db) {
		super.createLookupSuggest(db);

		db.execSQL("DROP INDEX IF EXISTS smartDial_lookupSuggestIndex");

		db.execSQL("ALTER TABLE " + "lookupSuggest" + " ADD " + "sort_by" + " INTEGER NOT NULL DEFAULT -1;");

		db.execSQL("CREATE INDEX smartDial_lookupSuggestIndex2" + " ON " + "lookupSuggest" + " (" + "sort_by" + ", "
				+ "token" + ");");
	}

	protected void createLookupSuggestTWN(SQLiteDatabase db) {
		super.createLookupSuggestTWN(db);

		db.execSQL("DROP INDEX IF EXISTS smartDial_lookupSuggestIndexTWN");

		db.execSQL("ALTER TABLE " + "lookupSuggestTWN" + " ADD " + "sort_by" + " INTEGER NOT NULL DEFAULT -1;");

		db.execSQL("CREATE INDEX smartDial_lookupSuggestIndex2TWN" + " ON " + "lookupSuggestTWN" + " (" + "sort_by" + ", "
				+ "token" + ");");
	}
	
	protected void createLookupSuggestCHN(SQLiteDatabase db) {
		super.createLookupSuggestCHN(db);

		db.execSQL("DROP INDEX IF EXISTS smartDial_lookupSuggestIndexCHN");

		db.execSQL("ALTER TABLE " + "lookupSuggestCHN" + " ADD " + "sort_by" + " INTEGER NOT NULL DEFAULT -1;");

		db.execSQL("CREATE INDEX smartDial_lookupSuggestIndex2CHN" + " ON " + "lookupSuggestCHN" + " (" + "sort_by" + ", "
				+ "token" + ");");
	}

	/**
	 * Lists cached-eligible tokens for the current sort mode and locale, most frequently counted
	 * first.
	 */
	private Cursor enumCacheToken(SQLiteDatabase db) {
		String sql = new String("SELECT token FROM " + mLangTypeHelper.getLangTypeForSuggest() + " WHERE "
				+ "sort_by" + " = " + mSortByHelper.getSortByString() + " AND count >= 500 " + "ORDER BY count DESC;");
		Cursor c = db.rawQuery(sql, null);
		return c;
	}

	/**
	 * Builds an INSERT ... SELECT that fills the cache for one token from three unioned sources.
	 * They are contacts whose lookup tokens match the pattern, contacts whose phone numbers match
	 * a LIKE prefix, and unnamed call-log numbers matching that prefix. Calls join on the exact
	 * number or on the last seven digits. The four ? are bound in order: pattern, prefix, pattern,
	 * prefix. Rows without a number are dropped, and numLimit becomes the LIMIT; in SQLite a LIMIT
	 * of -1 means no limit.
	 */
	private String getInsertString(String token, int numLimit) {
		String s = new String(
				"INSERT INTO "
						+ mLangTypeHelper.getLangTypeForCache()
						+ " ("
						+ "sort_by"
						+ ", token, _id, call_id, name_token, "
						+ "name, pos, date, type, number, "
						+ "lookup, photo_id, isSim, birthday, dial_count, is_primary"
						+ ") "
						+ "SELECT '"
						+ mSortByHelper.getSortByString()
						+ "', "
						+ DatabaseUtils.sqlEscapeString(token.toString())
						+ ", "
						+ "_id, call_id, name_token, "
						+ "name, pos, date, type, number, "
						+ "lookup, photo_id, isSim, birthday, dial_count, is_primary "
						+ "FROM ( "
						+ "     SELECT contacts._id, contacts.lookup, contacts.photo_id, contacts.isSim, contacts.birthday, token AS name_token, "
						+ mSortByHelper.getDiaplayNameString()
						+ " AS name, "
						+ "         data1 AS number, pos, lastCalls._id AS call_id, lastCalls.date,  lastCalls.type, lastCalls.count AS dial_count, data.is_primary"
						+ " FROM "
						+ "     (SELECT source, pos, token FROM " + mLangTypeHelper.getLangType() + " WHERE "
						+ "sort_by" + " = " + mSortByHelper.getSortByString() + " "
						+ "AND _SMARTDIAL_REGEXP( ? , token ) "
						+ "GROUP BY source ) AS dialerTable " + "     LEFT JOIN contacts ON dialerTable.source = contacts._id " + "     LEFT JOIN phoneslookup ON contacts.name_raw_contact_id = phoneslookup.person " + "     LEFT JOIN data ON data._id = phoneslookup._id "
						+ "     LEFT JOIN raw_contacts ON contacts.name_raw_contact_id = raw_contacts._id "
						+ "     LEFT JOIN lastCalls ON ( phoneslookup.number = lastCalls.number OR substr( phoneslookup.number, -7) = substr(lastCalls.number, -7) ) " + "     AND lastcalls.contact_id = contacts._id " + "     UNION "
						+ "     SELECT contacts._id, contacts.lookup, contacts.photo_id, contacts.isSim, contacts.birthday, token AS name_token, "
						+ mSortByHelper.getDiaplayNameString()
						+ " AS name, "
						+ "         data1 AS number, pos, lastCalls._id AS call_id, lastCalls.date, lastCalls.type, lastCalls.count AS dial_count, data.is_primary"
						+ " FROM "
						+ "     (SELECT _id, person, number FROM phoneslookup WHERE phoneslookup.number LIKE ? ORDER BY _id) phoneTable "
						+ "     LEFT JOIN data ON phoneTable._id = data._id "
						+ "     LEFT JOIN ( SELECT _id, contact_id FROM raw_contacts )raw_contacts_Table ON phoneTable.person = raw_contacts_Table._id "
						+ "     LEFT JOIN contacts ON raw_contacts_Table.contact_id = contacts._id "
						+ "     LEFT JOIN raw_contacts ON raw_contacts._id = contacts.name_raw_contact_id "
						+ "     LEFT JOIN "
						+ "(SELECT source, pos, token FROM "
						+ mLangTypeHelper.getLangType()
						+ " WHERE "
						+ "sort_by"
						+ " = "
						+ mSortByHelper.getSortByString()
						+ " "
						+ "AND _SMARTDIAL_REGEXP( ? , token )) AS dialerTable ON dialerTable.source = contacts._id "
						+ "    LEFT JOIN lastCalls ON ( phoneTable.number = lastCalls.number OR substr( phoneTable.number, -7) = substr(lastCalls.number, -7) ) "
						+ "     AND lastcalls.contact_id = contacts._id " + "     UNION " + "     SELECT 0 as _id, NULL AS lookup, -1 AS photo_id, 0 AS isSim, -1 AS birthday, NULL AS name_token, name, number, null AS pos, MAX(_id) AS call_id, date, type, "
						+ "count AS dial_count, 0 AS is_primary " + "FROM lastCalls "
						+ "     WHERE number LIKE ? AND name IS NULL" + "     GROUP BY number " + ") "
						+ "WHERE number IS NOT NULL " + "ORDER BY date DESC, dial_count DESC, UPPER(name) ASC, is_primary DESC LIMIT " + numLimit + ";");
		return s;
	}

	/**
	 * Builds the regular expression passed to _SMARTDIAL_REGEXP. The first character must follow
	 * an H, and each later character either follows the previous one directly or starts a new H
	 * segment. Query "5" gives "[@#PSH0-9]*H5[@#PSH0-9]*". Query "12" gives
	 * "[@#PSH0-9]*H1(([@#PS0-9]*H)2|2)[@#PSH0-9]*". Characters are inserted unescaped, and an
	 * empty query makes substring throw.
	 */
	private String getRegexpPattern(String query) {
		int mLen = query.length();
		String mPattern;
		if (mLen == 1) {
			mPattern = "[@#PSH0-9]*H" + query.substring(0, 1) + "[@#PSH0-9]*";
		} else {
			mPattern = "[@#PSH0-9]*H" + query.substring(0, 1);
			for (int i = 1; i < mLen; i++) {
				mPattern += "(([@#PS0-9]*H)" + query.substring(i, i + 1) + "|" + query.substring(i, i + 1) + ")";
			}
			mPattern += "[@#PSH0-9]*";
		}
		return mPattern;
	}

	@Override
	public Cursor query(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs, int mode) {
		Cursor c;
		// The sort mode is shared state, so it is reset on every call; only modes 51 and 52 switch
		// to the alternate display name, and only for that call.
		mSortByHelper.setSortByNameDefault();
		switch (mode) {
		case 46:
			c = querySuggest(db, uri, selection, selectionArgs);
			break;
		case 47:
			c = queryCache(db, uri, selection, selectionArgs);
			break;
		case 48:
			c = syncCache(db);
			break;
		case 49:
			c = enumCacheToken(db);
			break;
		case 51:
			mSortByHelper.setSortByDisplayNameAlt();
			c = queryCache(db, uri, selection, selectionArgs);
			break;
		case 52:
			mSortByHelper.setSortByDisplayNameAlt();
			c = enumCacheToken(db);
			break;
		default:
			// Any other mode goes unchanged to the wrapped port.
			c = mPort.query(db, uri, selection, selectionArgs, mode);
			break;
		}
		return c;
	}

	private Cursor queryCache(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
		String mQuery = uri.getLastPathSegment();
		// Only the regexp uses the asterisk-replaced query; the number LIKE below uses the raw
		// path segment.
		mQuery = SmartDialQueryStringHelper.getReplaceAsterisk(mQuery);

		mQuery = getRegexpPattern(mQuery);

		String mSelWithoutSim = " ";
		// When SimCardReceiver.hasIccCard1 is false, rows with isSim 1 and isSim 2 are both
		// excluded.
		if (!SimCardReceiver.hasIccCard1) {
			mSelWithoutSim = "AND isSim != 1 ";
		}

		if (!SimCardReceiver.hasIccCard1) {
			mSelWithoutSim += "AND isSim != 2 ";
		}
		String sql = new String("SELECT "
				+ "_id, call_id, name, pos, date, type, number, "
				+ "photo_id, isSim, birthday, lookup, dial_count, is_primary"
				+ " FROM " + mLangTypeHelper.getLangTypeForCache() + " WHERE " + "sort_by" + " = "
				+ mSortByHelper.getSortByString() + " "
				+ "AND ( _SMARTDIAL_REGEXP( ? , token ) OR number LIKE ? ) "
				+ mSelWithoutSim
				+ "ORDER BY date DESC, dial_count DESC, UPPER(name) ASC, is_primary DESC;");
		// Number matching is a prefix match: a last segment "123" binds "123%".
		String[] selectionArgs1 = new String[] { mQuery, uri.getLastPathSegment() + "%" };
		Cursor c = db.rawQuery(sql, selectionArgs1);

		// An empty cache result is closed and replaced by the wrapped port's answer for mode 45.
		if (c.getCount() <= 0) {
			c.close();
			c = mPort.query(db, uri, selection, selectionArgs, 45);
		}
		return c;
	}

	/**
	 * Exact-token lookup in the suggest table; only tokens counted at least 500 times match.
	 */
	private Cursor querySuggest(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
		String mQuery = uri.getLastPathSegment();
		mQuery = SmartDialQueryStringHelper.getReplaceAsterisk(mQuery);

		String sql = new String("SELECT * FROM " + mLangTypeHelper.getLangTypeForSuggest() + " WHERE " + "sort_by"
				+ " = " + mSortByHelper.getSortByString() + " AND token = ? AND count >= 500 ;");
		String[] selectionArgs1 = new String[] { mQuery };
		Cursor c = db.rawQuery(sql, selectionArgs1);

		if (c.getCount() <= 0) {
			c.close();
			// Callers get null rather than an empty cursor when the token isn't in the suggest
			// table.
			c = null;
		}

		return c;
	}

	/**
	 * Deletes cache rows for tokens now marked dirty with count below 500 and clears their dirty
	 * flag. Dirty low-count tokens with no cache rows are not selected, so their flag stays set.
	 */
	private void removeDontNeedCache(SQLiteDatabase db) {
		Cursor c = null;

		String sql = "SELECT token FROM "
				+ mLangTypeHelper.getLangTypeForCache()
				+ " "
				+ "WHERE token IN "
				+ "(SELECT token FROM "
				+ mLangTypeHelper.getLangTypeForSuggest()
				+ " "
				+ "WHERE " + "sort_by" + " = " + mSortByHelper.getSortByString() + " AND sync_dirty = 1 "
				+ "AND count < 500 " + "ORDER BY count DESC) " + "GROUP BY token;";

		c = db.rawQuery(sql, null);

		try {
			if (c.getCount() <= 0) {
				return;
			}
			c.moveToFirst();
			// An SQLiteException ends the loop silently; tokens already handled keep their deletes
			// and flag updates.
			for (int i = 0; i < c.getCount(); i++) {
				String mToken = c.getString(0);
				db.execSQL("DELETE FROM " + mLangTypeHelper.getLangTypeForCache() + " WHERE " + "sort_by" + " = "
						+ mSortByHelper.getSortByString() + " AND token = ?;", new Object[] { mToken });
				db.execSQL("UPDATE " + mLangTypeHelper.getLangTypeForSuggest() + " SET sync_dirty = 0 " + "WHERE "
						+ "sort_by" + " = " + mSortByHelper.getSortByString() + " AND token = ?;", new Object[] { mToken });
				c.moveToNext();
			}
		} catch (SQLiteException e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Rebuilds the cache for each dirty token counted at least 500 times. It deletes the token's
	 * old rows, reinserts them without a row limit and clears the flag, then prunes low-count
	 * tokens.
	 */
	private Cursor syncCache(SQLiteDatabase db) {
		String sql = "SELECT token FROM " + mLangTypeHelper.getLangTypeForSuggest() + " "
				+ "WHERE " + "sort_by" + " = " + mSortByHelper.getSortByString() + " AND sync_dirty = 1 "
				+ "AND count >= 500" + ";";

		Cursor c = db.rawQuery(sql, null);

		try {
			if (c.getCount() > 0) {
				c.moveToFirst();
				for (int i = 0; i < c.getCount(); i++) {
					String mToken = c.getString(0);
					String mPattern = getRegexpPattern(mToken);
					db.execSQL("DELETE FROM " + mLangTypeHelper.getLangTypeForCache() + " WHERE " + "sort_by" + " = "
							+ mSortByHelper.getSortByString() + " AND token = ?;", new Object[] { mToken });
					sql = getInsertString(mToken, -1);
					// Order must match the placeholders in getInsertString: pattern, prefix,
					// pattern, prefix.
					String[] selectionArgs = new String[] { mPattern, mToken + "%", mPattern, mToken + "%" };
					db.execSQL(sql, selectionArgs);
					// The flag is cleared only after the insert succeeds; an SQLiteException skips
					// it, so that token stays dirty for the next sync.
					db.execSQL("UPDATE " + mLangTypeHelper.getLangTypeForSuggest() + " SET sync_dirty = 0 " + "WHERE "
							+ "sort_by" + " = " + mSortByHelper.getSortByString() + " AND token = ?;", new Object[] { mToken });
					c.moveToNext();
				}
			}
		} catch (SQLiteException e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}

		// Runs after the cursor is closed, even when the loop above stopped on an exception.
		removeDontNeedCache(db);
		return c;
	}

}
