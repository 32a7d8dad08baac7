/*
 * Forwards table creation and queries unchanged to the SmartDialPluginPort given at construction,
 * so callers use this class while the port does the work.
 */
package com.android.providers.contacts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

class SmartDialPlugin {
	SmartDialPluginPort mPort;

	SmartDialPlugin(SmartDialPluginPort port) {
		mPort = port;
	}
	
	public void createTables(SQLiteDatabase db) {
		mPort.createTables(db);
	}
	
	public Cursor query(SQLiteDatabase db, Uri uri, String selection,
			String[] selectionArgs, int match) {
		return mPort.query(db, uri, selection, selectionArgs, match);
	}
}
