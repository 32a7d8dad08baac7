/*
 * Recomputes the lookup column of every contact whose raw contacts belong to the local account.
 * rebuildLocalAccount finds that account's id, opens a cursor over view_raw_contacts sorted by
 * contact_id, and hands it to updateAllLookupKey. That method groups consecutive rows by contact,
 * builds one key per contact, and writes each key through one compiled UPDATE statement. Any
 * failure is logged and swallowed, so callers never see an exception.
 */
package com.android.providers.contacts

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import android.net.Uri
import android.util.Log

/**
 * 联系人lookUp键重建
 */
class ContactsLookupKeyRebuilder {
    companion object {
        private const val TAG = "ContactsLookupKeyRebuilder"

        /**
         * rebuild the lookup key of every contact in the local account
         */
        @JvmStatic
        fun rebuildLocalAccount(db: SQLiteDatabase) {
            try {
                // A null id means no matching accounts row exists, so nothing is rebuilt.
                val accountId = queryLocalAccountId(db) ?: return
                val startTime = System.currentTimeMillis()
                createRawContactsViewCursor(db, accountId)?.use { cursor ->
                    updateAllLookupKey(db, cursor)
                    // cursor.count is the number of raw contact rows that were processed, not the
                    // number of contacts.
                    Log.i(TAG, "rebuildLocalAccount consume ${System.currentTimeMillis() - startTime} for ${cursor.count}")
                }
            } catch (e: Throwable) {
                Log.e(TAG, "rebuildLocalAccount fail : ${e.message}")
            }
        }

        /**
         * The query matches either the named local account or a row whose name and type are both
         * null. Without ORDER BY, the row that moveToFirst picks when both exist follows SQLite's
         * row order.
         */
        private fun queryLocalAccountId(db: SQLiteDatabase): Int? {
            val cursor = db.rawQuery("SELECT _id FROM accounts WHERE " +
                    "(account_name = 'local' AND account_type = 'com.android.local')" +
                    " OR " +
                    "(account_name IS NULL AND account_type IS NULL)", null)
            cursor?.use {
                if (it.moveToFirst()) {
                    return it.getInt(0)
                }
            }
            return null
        }

        /**
         * The order here must match the index constants below, which are used to read the cursor.
         */
        private val COLUMNS = arrayOf(
                "_id",
                "display_name",
                "account_type_and_data_set",
                "account_name",
                "sourceid",
                "contact_id")

        private const val RAW_CONTACT_VIEW_NAME: String = "view_raw_contacts"
        private const val ID: Int = 0
        private const val DISPLAY_NAME: Int = 1
        private const val ACCOUNT_TYPE_AND_DATA_SET: Int = 2
        private const val ACCOUNT_NAME: Int = 3
        private const val SOURCE_ID: Int = 4
        private const val CONTACT_ID: Int = 5

        /**
         * The ORDER BY contact_id is required, because updateAllLookupKey assumes all rows of one
         * contact are adjacent. Rows with a null contact_id are excluded.
         */
        private fun createRawContactsViewCursor(db: SQLiteDatabase, accountId: Int): Cursor? {
            return db.query(RAW_CONTACT_VIEW_NAME, COLUMNS, "account_id = '${accountId}' AND contact_id IS NOT NULL", null, null, null,
                    "contact_id")
        }

        /**
         * For example, rows with contact_ids 5, 5, 7 work like this: both rows for 5 are appended
         * into the builder. Reaching 7 writes the key for 5 and clears the builder. After the
         * loop, the key for 7 is written.
         */
        private fun updateAllLookupKey(db: SQLiteDatabase, cursor: Cursor) {
            var lastContactId: Long? = null
            val lookupKeyBuilder = StringBuilder()

            val lookupKeyStatement = createLookUpKeyStatement(db)
            try {

            while (cursor.moveToNext()) {
                val contactId = cursor.getLong(CONTACT_ID)
                // A change of contact_id marks a group boundary, so the finished key of the
                // previous contact is flushed first.
                if (lastContactId == null || contactId != lastContactId) {
                    if (lastContactId != null) {
                        updateLookupKeyForContact(lookupKeyStatement, lastContactId, lookupKeyBuilder.toString())
                    }
                    lookupKeyBuilder.clear()
                }
                ContactLookupKey.appendToLookupKey(lookupKeyBuilder, cursor.getString(ACCOUNT_TYPE_AND_DATA_SET),
                        cursor.getString(ACCOUNT_NAME), cursor.getLong(ID),
                        cursor.getString(SOURCE_ID), cursor.getString(DISPLAY_NAME))
                lastContactId = contactId
            }
            // Flushes the final contact. An empty cursor leaves lastContactId null, so no update
            // runs.
            if (lastContactId != null && lookupKeyBuilder.isNotEmpty()) {
                updateLookupKeyForContact(lookupKeyStatement, lastContactId, lookupKeyBuilder.toString())
            }
            } finally {
                // The statement is closed even if an update throws.
                lookupKeyStatement.close()
            }
        }

        private fun createLookUpKeyStatement(db: SQLiteDatabase): SQLiteStatement {
            return db.compileStatement("UPDATE contacts SET lookup=?  WHERE _id=?")
        }

        /**
         * An empty key is stored as NULL, and any other key is stored URI-encoded. The statement
         * is reused across calls, so both parameters are rebound every time.
         */
        private fun updateLookupKeyForContact(
                lookupKeyStatement: SQLiteStatement, contactId: Long,
                lookupKey: String) {

            // updating CONTACTS table
            if (lookupKey.isEmpty()) {
                lookupKeyStatement.bindNull(1)
            } else {
                lookupKeyStatement.bindString(1, Uri.encode(lookupKey))
            }
            lookupKeyStatement.bindLong(2, contactId)
            lookupKeyStatement.execute()
        }
    }

}
