package com.android.providers.contacts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Port class of SmartDial plugin feature.
 * Only for supporting SmartDialPlugin feature.
 */
abstract class SmartDialPluginPort {
    /**
     * Creates tables for SmartDial Dialer default lookup
     */
    protected void createDialerLookup(SQLiteDatabase db){
        // All three locale tables below share this column layout; only token is indexed, so
        // lookups are expected to match on token.
        db.execSQL("CREATE TABLE dialerLookup (token TEXT, source INTEGER, pos BLOB);");
        db.execSQL("CREATE INDEX smartDial_dialerLookupIndex ON dialerLookup (token);");
    }

    /**
     * Creates tables for SmartDial Dialer Traditional Chinese
     */
    protected void createDialerLookupTWN(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE dialerLookupTWN (token TEXT, source INTEGER, pos BLOB);");
        db.execSQL("CREATE INDEX smartDial_dialerLookupIndexTWN ON dialerLookupTWN (token);");
    }

    /**
     * Creates tables for SmartDial Dialer Simple Chinese
     */
    protected void createDialerLookupCHN(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE dialerLookupCHN (token TEXT, source INTEGER, pos BLOB);");
        db.execSQL("CREATE INDEX smartDial_dialerLookupIndexCHN ON dialerLookupCHN (token);");
    }

    /**
     * Creates tables for SmartDial Dialer Russian
     */
    protected void createDialerLookupRUSSIAN(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE dialerLookupRUSSIAN (token TEXT, source INTEGER, pos BLOB);");
        db.execSQL("CREATE INDEX smartDial_dialerLookupIndexRUSSIAN ON dialerLookupRUSSIAN (token);");
    }

    /**
     * Creates table for SmartDial Last call table.
     */
    protected void createLastCalls(SQLiteDatabase db) {
        // No primary key or unique constraint, so the schema accepts duplicate rows for the same
        // number and name.
        db.execSQL("CREATE TABLE lastCalls(" +
                   " _id INTEGER, number TEXT, name TEXT, date INTEGER, type INTEGER, count INTEGER, " +
                   " contact_id INTEGER );");
        db.execSQL("CREATE INDEX smartDial_lastCallsIndex ON lastCalls (number, name);");
    }

    /**
     * Creates tables for SmartDial Phone lookup table
     */
    protected void createPhonesLookup(SQLiteDatabase db) {
        // Separate indexes on number, _id and person let a lookup by any one of them avoid a full
        // table scan.
        db.execSQL("CREATE TABLE phonesLookup( _id INTEGER, person INTEGER, number TEXT );");
        db.execSQL("CREATE INDEX smartDial_phonesLookupIndex1 ON phonesLookup (number);");
        db.execSQL("CREATE INDEX smartDial_phonesLookupIndex2 ON phonesLookup (_id);");
        db.execSQL("CREATE INDEX smartDial_phonesLookupIndex3 ON phonesLookup (person);");
    }

    /**
     * Creates tables for SmartDial raw data.
     */
    public void createTables(SQLiteDatabase db) {
        // None of these statements uses IF NOT EXISTS, so execSQL throws if any table or index
        // already exists. Call this only once, on a database that lacks them.
        createDialerLookup(db);
        createDialerLookupTWN(db);
        createDialerLookupCHN(db); // SIMPLE CHINESE
        createDialerLookupRUSSIAN(db);
        createPhonesLookup(db);
        createLastCalls(db);
    }

    /**
     * Do the query
     */
    public abstract Cursor query(SQLiteDatabase db, Uri uri, String query, String[] projectionIn,
            int limit);
}
