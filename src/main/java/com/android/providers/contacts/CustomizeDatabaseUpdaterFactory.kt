/*
 * Creates a new database updater instance on each call, for contacts, call log or call recording
 * upgrades, whatever database and versions are passed.
 */
package com.android.providers.contacts

import android.database.sqlite.SQLiteDatabase

class CustomizeDatabaseUpdaterFactory {

    companion object {
        @JvmStatic
        fun createContactType(db:SQLiteDatabase,oldVersion:Int,newVersion:Int) =  OppoContactDatabaseUpdater()

        @JvmStatic
        fun createCallLogType(db:SQLiteDatabase,oldVersion:Int,newVersion:Int) =  OppoCallLogDatabaseUpdater()

        @JvmStatic
        fun createCallRecordingType() = OppoCallLogDatabaseUpdater()


    }
}
