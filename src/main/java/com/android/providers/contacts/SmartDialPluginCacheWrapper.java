/*
 * Adds suggestion and cache tables on top of another SmartDialPluginPort's schema, in a default, a
 * TWN and a CHN variant. createTables first lets the wrapped port build its own tables, then
 * creates the three suggest tables, then the three cache tables. Each creation method runs CREATE
 * TABLE and then a CREATE INDEX on token. The methods are protected so subclasses can override
 * them, run the base version and then alter the new table.
 */
package com.android.providers.contacts;

import android.database.sqlite.SQLiteDatabase;

abstract class SmartDialPluginCacheWrapper extends SmartDialPluginPort {

	/**
	 * Wrapped port that receives createTables first; subclasses also forward queries they don't
	 * handle to it.
	 */
	protected SmartDialPluginPort mPort;

	SmartDialPluginCacheWrapper(SmartDialPluginPort p) {
		mPort = p;
	}

	protected void createLookupCache(SQLiteDatabase db) {
		// Each cache row pairs a dial token with copied contact and call fields, so a lookup needs
		// no joins; pos is stored as a BLOB.
		db.execSQL("CREATE TABLE " + "lookupCache" + " ( " + "token" + " TEXT, " + "_id" + " INTEGER, " + "call_id"
				+ " INTEGER, " + "name" + " TEXT, " + "name_token" + " TEXT, " + "pos" + " BLOB, " + "date"
				+ " INTEGER, " + "type" + " INTEGER, " + "number" + " TEXT, " + "photo_id" + " INTEGER, " + "isSim"
				+ " INTEGER, " + "birthday" + " INTEGER, " + "dial_count" + " INTEGER, " + "is_primary" + " INTEGER "

		+ ");");

		db.execSQL("CREATE INDEX smartDial_lookupCacheIndex" + " ON " + "lookupCache" + " (" + "token" + ");");
	}
	
	protected void createLookupCacheTWN(SQLiteDatabase db) {
		// Same layout as the default cache table but without the name_token column.
		db.execSQL("CREATE TABLE " + "lookupCacheTWN" + " ( " + "token" + " TEXT, " + "_id" + " INTEGER, " + "call_id"
				+ " INTEGER, " + "name" + " TEXT, " + "pos" + " BLOB, " + "date"
				+ " INTEGER, " + "type" + " INTEGER, " + "number" + " TEXT, " + "photo_id" + " INTEGER, " + "isSim"
				+ " INTEGER, " + "birthday" + " INTEGER, " + "dial_count" + " INTEGER, " + "is_primary" + " INTEGER "

		+ ");");

		db.execSQL("CREATE INDEX smartDial_lookupCacheIndexTWN" + " ON " + "lookupCacheTWN" + " (" + "token" + ");");
	}
	
	protected void createLookupCacheCHN(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "lookupCacheCHN" + " ( " + "token" + " TEXT, " + "_id" + " INTEGER, " + "call_id"
				+ " INTEGER, " + "name" + " TEXT, " + "pos" + " BLOB, " + "date"
				+ " INTEGER, " + "type" + " INTEGER, " + "number" + " TEXT, " + "photo_id" + " INTEGER, " + "isSim"
				+ " INTEGER, " + "birthday" + " INTEGER, " + "dial_count" + " INTEGER, " + "is_primary" + " INTEGER "

		+ ");");

		db.execSQL("CREATE INDEX smartDial_lookupCacheIndexCHN" + " ON " + "lookupCacheCHN" + " (" + "token" + ");");
	}

	protected void createLookupSuggest(SQLiteDatabase db) {
		// One row per token: count is compared against a threshold by subclasses, and sync_dirty
		// marks tokens whose cache rows need rebuilding.
		db.execSQL("CREATE TABLE " + "lookupSuggest" + " ( " + "token" + " TEXT, " + "count" + " INTEGER, "
				+ "sync_dirty" + " INTEGER " + ");");

		db.execSQL("CREATE INDEX smartDial_lookupSuggestIndex" + " ON " + "lookupSuggest" + " (" + "token" + ");");
	}

	protected void createLookupSuggestTWN(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "lookupSuggestTWN" + " ( " + "token" + " TEXT, " + "count" + " INTEGER, "
				+ "sync_dirty" + " INTEGER " + ");");

		db.execSQL("CREATE INDEX smartDial_lookupSuggestIndexTWN" + " ON " + "lookupSuggestTWN" + " (" + "token" + ");");
	}

	protected void createLookupSuggestCHN(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + "lookupSuggestCHN" + " ( " + "token" + " TEXT, " + "count" + " INTEGER, "
				+ "sync_dirty" + " INTEGER " + ");");

		db.execSQL("CREATE INDEX smartDial_lookupSuggestIndexCHN" + " ON " + "lookupSuggestCHN" + " (" + "token" + ");");
	}
	@Override
	public void createTables(SQLiteDatabase db) {
		// The wrapped schema comes first; the CREATE statements have no IF NOT EXISTS, so running
		// this twice on one database makes execSQL throw.
		mPort.createTables(db);

		createLookupSuggest(db);
		createLookupSuggestTWN(db);
		createLookupSuggestCHN(db);

		createLookupCache(db);
		createLookupCacheTWN(db);
		createLookupCacheCHN(db);
	}

}
