/*
 * Implements ICustomizeDatabaseUpdater for the call log with no work: bindData and onUpgrade leave
 * the database untouched, and isSkipToRemoveBand always returns false.
 */
package com.android.providers.contacts

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * OppoCallLogDatabaseUpdater
 */
class OppoCallLogDatabaseUpdater : ICustomizeDatabaseUpdater{
    override fun bindData(context: Context, db: SQLiteDatabase) {
    }

    override fun onUpgrade(
        context: Context,
        helper: SQLiteOpenHelper,
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
    }

    override fun isSkipToRemoveBand(db: SQLiteDatabase, oldVersion: Int, newVersion: Int): Boolean {
        return false
    }
}
