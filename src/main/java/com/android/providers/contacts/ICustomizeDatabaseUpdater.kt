package com.android.providers.contacts

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * ICustomizeDatabaseUpdater
 */
interface ICustomizeDatabaseUpdater {

    /**
     * bind data with context and a database
     * @param context the context.
     * @param db data base the resource will bind with
     */
    fun bindData(context: Context, db: SQLiteDatabase)

    /**
     * @param helper data base open helper.
     * @param db data base to upgrade
     * @param oldVersion old version
     * @param newVersion new version
     */
    fun onUpgrade(context: Context, helper: SQLiteOpenHelper, db: SQLiteDatabase, oldVersion: Int, newVersion: Int)

    /**
     * Both updaters in this package return false whatever the database and versions are.
     */
    fun isSkipToRemoveBand(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) : Boolean;
}
