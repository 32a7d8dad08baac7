/*
 * Exposes the speeddiallist table of the shared contacts database through content URIs. A
 * UriMatcher routes each call either to the whole table or to a single row named by its numeric
 * id. For a single row, the id becomes an "_id=" clause that is joined to the caller's selection.
 * Inserts, updates and deletes notify observers of the URI, and query cursors register for that
 * URI so they see those changes. onCreate must run before any other call, because it obtains the
 * database helper.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

/*
 * This provider gives access to the speeddiallist table, which stores
 * the contact info chosen for speed dial items.
 */
public class SpeedDialListProvider extends ContentProvider {
	
	/**
	 * Matches three paths under the "speeddiallist" authority: the table, a numeric row id and a
	 * filter path; the match code chooses the branch in each method.
	 */
	private static final UriMatcher sURIMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	private static final int NB_INFO = 1;
	private static final int NB_INFO_ID = 2;
	private static final int NB_INFO_FILTER = 3;
	private static final String SPEEDDIALLIST_TABLE_NAME = "speeddiallist";
	
	/**
	 * Assigned in onCreate; every read and write opens its database through this helper.
	 */
	private ContactsDatabaseHelper mOpenHelper;

	static {
		sURIMatcher.addURI("speeddiallist", "speeddiallist", NB_INFO);
		sURIMatcher.addURI("speeddiallist", "speeddiallist/#", NB_INFO_ID);
		sURIMatcher.addURI("speeddiallist", "speeddiallist/filter/*", NB_INFO_FILTER);
	}

	/**
	 * Identity mapping of the column names the query builder exposes for this table.
	 */
	private static final HashMap<String, String> sSpeedDialListProjectionMap;
	static {
		sSpeedDialListProjectionMap = new HashMap<String, String>();
		sSpeedDialListProjectionMap.put("_id", "_id");
		sSpeedDialListProjectionMap.put("displayname", "displayname");
		sSpeedDialListProjectionMap.put("contactid", "contactid");
		sSpeedDialListProjectionMap.put("phonenumber", "phonenumber");
		sSpeedDialListProjectionMap.put("phonetype", "phonetype");
		sSpeedDialListProjectionMap.put("phonetypenumber", "phonetypenumber");
		sSpeedDialListProjectionMap.put("dataid", "dataid");
		sSpeedDialListProjectionMap.put("isSim", "isSim");
	}
	
	@Override
	public int delete(Uri uri, String userWhere, String[] whereArgs) {
		int count = 0;
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		// Without a row id, the caller's where clause applies to the whole table; a URI matching
		// neither case deletes nothing and returns 0, while observers are still notified.
		switch(sURIMatcher.match(uri)) {
		case NB_INFO:
			count = db.delete(SPEEDDIALLIST_TABLE_NAME, userWhere, whereArgs);
			break;
		case NB_INFO_ID:
      //The uri "content://speeddiallist/speeddiallist/1" get the path segments : "speeddiallist" + "1"
			String speeddiallistId = uri.getPathSegments().get(1);
			// For ".../speeddiallist/3" with where "x=1" the clause becomes "_id=3 AND (x=1)"; the
			// parentheses keep an OR in the caller's clause inside the id filter.
			count = db.delete(SPEEDDIALLIST_TABLE_NAME, "_id=" + speeddiallistId
					+ (!TextUtils.isEmpty(userWhere) ? " AND (" + userWhere + ")" : ""), whereArgs);
			break;
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri url) {
		String s;
		// Only the table and single-row URIs have a MIME type; any other URI throws.
		switch (sURIMatcher.match(url)) {
		case NB_INFO:
			s = "vnd.android.cursor.dir/speeddiallist";
			break;
		case NB_INFO_ID:
			s = "vnd.android.cursor.item/speeddiallist";
			break;
		default:
			throw new IllegalStateException("Unknown URL");
		}
		return s;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (sURIMatcher.match(uri) != NB_INFO)
			throw new SQLException("Unknow URI" + uri);
		// Rows can be inserted only through the table URI and must carry a displayname value; that
		// column is also the null-column hack for SQLite.
		if (!initialValues.containsKey("displayname"))
			throw new SQLException(
					"Fail to inser row  because phone number is needed " + uri);
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final long rowId = db.insert(SPEEDDIALLIST_TABLE_NAME, "displayname",
				initialValues);
		// db.insert returns -1 on failure; on success, row id 7 produces ".../speeddiallist/7".
		if (rowId > 0) {
			Uri insertPhneNumberId = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(uri, null);
			return insertPhneNumberId;
		} else {
			throw new SQLException("Failed to insert row into" + uri);
		}
	}

	@Override
	public boolean onCreate() {
		Context context = getContext();
		mOpenHelper = getDatabaseHelper(context);
		return true;
	}

	/**
	 * Returns the shared ContactsDatabaseHelper instance; a subclass may override this to supply
	 * another helper.
	 */
	protected ContactsDatabaseHelper getDatabaseHelper(final Context context) {
		return ContactsDatabaseHelper.getInstance(context);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sort) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		switch (sURIMatcher.match(uri)) {
		case NB_INFO:
			qb.setTables(SPEEDDIALLIST_TABLE_NAME);
			qb.setProjectionMap(sSpeedDialListProjectionMap);
			break;
		case NB_INFO_ID:
			qb.setTables(SPEEDDIALLIST_TABLE_NAME);
			qb.setProjectionMap(sSpeedDialListProjectionMap);
			//The uri "content://speeddiallist/speeddiallist/1" get the path segments : "speeddiallist" + "1"
			qb.appendWhere("_id="+uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalStateException("Unknown URL: " + uri.toString());
		}
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor c = qb.query(db, projection, selection, selectionArgs, groupBy,
				null, sort);
		// Ties the cursor to the notifyChange calls made by insert, update and delete.
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
	  //This function's uri can be "content://speeddiallist/speeddiallist/5"
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count;
		switch(sURIMatcher.match(uri)) {
		case NB_INFO:
			count = db.update(SPEEDDIALLIST_TABLE_NAME, values, selection, selectionArgs);
			break;
		case NB_INFO_ID: {
			String noteId = uri.getPathSegments().get(1);
			// Builds the same id-plus-selection clause as delete, e.g. ".../speeddiallist/5" gives
			// "_id=5".
			count = db.update(SPEEDDIALLIST_TABLE_NAME, values,
							"_id="
									+ noteId
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ")" : ""),
							selectionArgs);
			break;
		 }
		default:
			// Unlike delete, an unmatched URI throws here before any change or notification.
			throw new IllegalArgumentException("error uri" + uri);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}
}
