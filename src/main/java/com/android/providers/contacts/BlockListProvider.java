/*
 * Stores blocked numbers in the "blocklist" table and tag names in "tag_blocklist" through a
 * content provider under the "blocklist" authority. URI_MATCHER decides which table and extra
 * where term each call uses, and the projection maps limit the columns query can expose. Insert
 * and delete call notifyChange on the request URI, and query registers its cursor on its own URI
 * so observers can be told of changes. update does nothing.
 */
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;

public class BlockListProvider extends ContentProvider {
	
    private static final UriMatcher URI_MATCHER;
    /**
     * Identity maps from exposed column name to table column; with a null projection, the query
     * builder selects every mapped column.
     */
    private static final HashMap BLOCKLIST_PROJECTION_MAP;
    private static final HashMap TAGLIST_PROJECTION_MAP;
    private static final int BLOCKLIST_LIST                 = 1;
    private static final int BLOCKLIST_ITEM_ID              = 2;
    private static final int BLOCKLIST_MATCH_NUMBER_LIST    = 3;
    private static final int TAG_ITME_NAME					= 4;
    
    private static final int TAGLIST_TAG					= 5;
    private static final int TAGLIST_NEW_TAG				= 6;
    
    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("blocklist", "blocklist",               BLOCKLIST_LIST);
        // "#" matches only a numeric segment, so blocklist/42 maps to BLOCKLIST_ITEM_ID while
        // blocklist/filter/x maps to BLOCKLIST_MATCH_NUMBER_LIST.
        URI_MATCHER.addURI("blocklist", "blocklist/#",             BLOCKLIST_ITEM_ID);
        URI_MATCHER.addURI("blocklist", "blocklist/filter/*",      BLOCKLIST_MATCH_NUMBER_LIST);
        URI_MATCHER.addURI("blocklist", "tagname/*",                 		TAG_ITME_NAME);
        URI_MATCHER.addURI("blocklist", "blocktag/*",         	   		TAGLIST_TAG);
        URI_MATCHER.addURI("blocklist", "blocktag/",         	   		TAGLIST_NEW_TAG);
        
        BLOCKLIST_PROJECTION_MAP = new HashMap<String, String>();
        BLOCKLIST_PROJECTION_MAP.put("_id",            "_id");
        BLOCKLIST_PROJECTION_MAP.put("displayname",    "displayname");
        BLOCKLIST_PROJECTION_MAP.put("numbertype",     "numbertype");
        BLOCKLIST_PROJECTION_MAP.put("incontacts",     "incontacts");
        BLOCKLIST_PROJECTION_MAP.put("contactid",      "contactid");
        BLOCKLIST_PROJECTION_MAP.put("contactlookup",  "contactlookup");
        BLOCKLIST_PROJECTION_MAP.put("phoneminmatch",  "phoneminmatch");
        
        TAGLIST_PROJECTION_MAP = new HashMap<String, String>();
        TAGLIST_PROJECTION_MAP.put("tag_name", "tag_name");
    }

    private ContactsDatabaseHelper databaseHelper;

    protected ContactsDatabaseHelper getDatabaseHelper(Context context) {
        return ContactsDatabaseHelper.getInstance(context);
    }

    /**
     * Returns the number of rows deleted. BLOCKLIST_LIST applies the caller's where clause as
     * given; the other codes build their own. notifyChange fires even when no row was deleted.
     */
    public int delete(Uri uri, String where, String[] whereArgs) {
        int returnValue = 0;
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();

        switch (URI_MATCHER.match(uri)) {
            case BLOCKLIST_LIST:
                returnValue = db.delete( "blocklist" , where , whereArgs );
                break;

            case BLOCKLIST_ITEM_ID:
                // For blocklist/42 the segments are ["blocklist", "42"], so index 1 is the id.
                String segment = uri.getPathSegments().get( 1 );
                returnValue =  db.delete( "blocklist" , "_id" + "=" + segment ,
                        whereArgs );

                break;
            case TAG_ITME_NAME:
        		returnValue = db.delete(
        				"tag_blocklist",
        				"tag_name = " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()),
        				whereArgs);
            default:

        }
        this.getContext().getContentResolver().notifyChange( uri, null );
        
        return returnValue;
    }

    /**
     * Lists and tag names map to the dir type, and single items and a named tag map to the item
     * type; other codes throw.
     */
    public String getType(Uri uri) {
    	switch (URI_MATCHER.match(uri)) {
            case BLOCKLIST_LIST:
            case TAG_ITME_NAME:
            	return "vnd.android.cursor.dir/blocklist";

            case BLOCKLIST_ITEM_ID:
            case TAGLIST_TAG:
            	return "vnd.android.cursor.item/blocklist";
            	
            default:
                throw new IllegalStateException("Unknown URL");
        }
    }

    /**
     * Returns the row URI with the new id appended, for example .../blocklist/7 for rowId 7, and
     * throws SQLException when a required key is missing or the insert fails.
     */
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = databaseHelper.getWritableDatabase();
        long rowId = 0;
        
        switch ( URI_MATCHER.match( uri ) ) {
            case BLOCKLIST_LIST:
                if (values.containsKey("displayname") == false) {
                    throw new SQLException("Fail to inser row  because phone number is needed " + uri);
                }

                if (values.containsKey("numbertype") == false) {
                    // Writes the default into the caller's ContentValues object, not into a copy.
                    values.put("numbertype", Integer.valueOf(0));
                }

                rowId = db.insert("blocklist", "displayname", values);
                if (rowId > 0) {
                    Uri rowUri = ContentUris.withAppendedId(uri, rowId);
                    getContext().getContentResolver().notifyChange(uri, null);
                    return rowUri;
                }

                throw new SQLException("Failed to insert row into" + uri);
                
            case TAG_ITME_NAME:
            	// tag_name is the only key required for a tag row.
            	if (values.containsKey("tag_name") == false) {
                    throw new SQLException("Fail to inser row  because phone number is needed " + uri);
                }
            	
                rowId = db.insert("tag_blocklist", "tag_name", values);
                if (rowId > 0) {
                    Uri rowUri = ContentUris.withAppendedId(uri, rowId);
                    getContext().getContentResolver().notifyChange(uri, null);
                    return rowUri;
                }

                throw new SQLException("Failed to insert row into" + uri);
                
            default:
                throw new IllegalStateException( "Unknown URL" );
        }
    }

    public boolean onCreate() {
        databaseHelper = getDatabaseHelper( getContext() );
        return true;
    }

    public Cursor query( Uri uri , String[] projection , String selection ,
            String[] selectionArgs , String sortOrder ) {
        // Each branch sets the table and projection map; the id or escaped tag name is appended as
        // a where term that the builder ANDs with the caller's selection.
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch ( URI_MATCHER.match( uri ) ) {
            case BLOCKLIST_LIST:
                qb.setTables( "blocklist" );
                qb.setProjectionMap( BLOCKLIST_PROJECTION_MAP );
                break;

            case BLOCKLIST_ITEM_ID:
                qb.setTables("blocklist");
                qb.setProjectionMap( BLOCKLIST_PROJECTION_MAP );
                qb.appendWhere( "_id"+"=" + uri.getPathSegments().get(1)); // (no need quotations because of integer)
                break;
                
            case TAGLIST_TAG:
            	qb.setTables("tag_blocklist");
            	qb.setProjectionMap(TAGLIST_PROJECTION_MAP);
            	qb.appendWhere("tag_name" + "= " + DatabaseUtils.sqlEscapeString(uri.getLastPathSegment()));
            	break;
            case TAGLIST_NEW_TAG:
            	qb.setTables("tag_blocklist");
            	qb.setProjectionMap(TAGLIST_PROJECTION_MAP);
            	break;
                
            default:
                throw new IllegalStateException( "Unknown URL: " + uri.toString() );
        }

        Cursor cursor = qb.query( databaseHelper.getReadableDatabase() , projection , selection ,
                selectionArgs , null , null , sortOrder );
        if ( cursor != null ) {
            // Registers the cursor on the request URI so that notifyChange calls from insert and
            // delete can reach it.
            cursor.setNotificationUri( getContext().getContentResolver() , uri );
        }

        return cursor;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
