/*
 * Upgrades the contacts database from the older prefixed schema. onUpgrade accepts only a
 * ContactsDatabaseHelper and, for databases older than version 30220, runs updateTo30220. In one
 * transaction, that method renames prefixed tables and columns to plain names, rewrites legacy
 * account values to local ones, and drops the old view, triggers and index. bindData does nothing
 * and isSkipToRemoveBand always returns false.
 */
package com.android.providers.contacts

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.android.providers.contacts.ContactsDatabaseHelper.Tables

private const val TAG = "OppoCustomizeDatabaseUpdater"

/**
 * OppoContactDatabaseUpdater
 */
class OppoContactDatabaseUpdater : ICustomizeDatabaseUpdater{

    override fun bindData(context: Context, db: SQLiteDatabase) {
    }

    override fun onUpgrade(
        context: Context,
        dbHelper: SQLiteOpenHelper,
        db: SQLiteDatabase,
        oldVersion: Int,
        newVersion: Int
    ) {
        // Any other helper type makes the whole upgrade a logged no-op.
        if (dbHelper !is ContactsDatabaseHelper) {
            Log.w(TAG, "onUpgrade SQLiteOpenHelper type error")
            return
        }
        // For example, an oldVersion of 30219 runs the migration, while 30220 or higher skips it.
        if (oldVersion < 30220) {
            updateTo30220(db)
        }
    }

    override fun isSkipToRemoveBand(db: SQLiteDatabase, oldVersion: Int, newVersion: Int): Boolean {
        return false
    }

    private fun updateTo30220(db: SQLiteDatabase) {
        try {
            // There is no catch: if any step throws, endTransaction in finally rolls back every
            // change and the exception reaches the caller of onUpgrade.
            db.beginTransaction()
            // rename old contact tables and columns
            db.renameTable("oppo_temporary_search", "customize_search")
            db.renameColumn(Tables.CONTACTS, "oppo_starred_position", "starred_position")
            db.renameColumn(Tables.CONTACTS, "oppo_starred_move_flag", "starred_move_flag")
            db.renameColumn(Tables.GROUPS, "oppo_group_ring", "group_ring")
            db.renameTable("oppo_favorites_contacts", "favorites_contacts")
            db.renameColumn("favorites_contacts", "oppo_data_id", "data_id")
            db.renameTable("oppo_name_search_table", "name_search_table")
            // The old SMS log table is dropped, not renamed, so its rows are discarded.
            db.dropTable("oppo_sms_log")
            db.renameTable("oppo_times_contacted_table", "times_contacted_table")
            db.renameColumn(Tables.RAW_CONTACTS, "oppo_spells", "spells")
            db.renameColumn(Tables.RAW_CONTACTS, "oppo_modify_date", "modify_date")
            db.renameColumn(Tables.RAW_CONTACTS, "oppo_insert_app", "insert_app")
            db.renameColumn(Tables.RAW_CONTACTS, "oppo_sim_index", "sim_index")
            // Settings and accounts rows have their account name and account type passed as a
            // pair, old value to local value.
            db.changeTwoColumnValue(
                ContactsDatabaseHelper.Tables.SETTINGS, "account_name",
                "oppo", "local",
                "account_type",
                "com.oppo.contacts.device", "com.android.local")
            db.changeTwoColumnValue(
                Tables.ACCOUNTS, "account_name",
                "oppo", "local",
                "account_type",
                "com.oppo.contacts.device", "com.android.local")
            db.changeColumnValue(
                ContactsDatabaseHelper.Tables.ACCOUNTS, "account_type",
                "OPPO_DEVICE_ONLY", "DEVICE_ONLY");

            // IF EXISTS makes each drop a no-op when the object is absent, so a database lacking
            // some of them still upgrades.
            db.execSQL("DROP VIEW IF EXISTS oppo_view_all_contacts;")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_change_lastest_usage_insert;")
            db.execSQL("DROP INDEX IF EXISTS oppo_starred_position_index;")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_insert_contacts;")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_delete_contacts;")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_update_starred_position_up;")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_update_starred_position_down;")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_update_starred_move_flag;")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_update_oppo_starred_set;")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_update_oppo_starred_clear;")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_change_lastest_usage_delete;")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_update_data_usage;")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_insert_data_usage")
            db.execSQL("DROP TRIGGER IF EXISTS oppo_change_lastest_usage_insert;")

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
