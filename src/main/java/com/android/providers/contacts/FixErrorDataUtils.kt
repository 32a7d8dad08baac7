/*
 * Repairs stale rows in two tables, only when the ContactsProviderUtils brand check passes.
 * updateSimId resolves subscription ids for call-log rows whose simid is -1 through
 * SimInfoInCallLog, then runs one compiled UPDATE per item inside a transaction. updatePhoneLookup
 * cuts over-long phone-lookup min-match values through OldPhoneLookupItem. Both build their row
 * lists with toArrayList before any update runs, and both log and swallow any Throwable.
 */
package com.android.providers.contacts

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log
import com.galdavik.providers.ContactsProviderUtils
import com.galdavik.util.SimCardUtils

/**
 * FixErrorDataUtils
 */
class FixErrorDataUtils {
    companion object {
        private const val TAG = "FixErrorDataUtils"

        /**
         * update sim id for call logs whose sim id is missing
         */
        fun updateSimId(context: Context, db: SQLiteDatabase) {
            Log.i(TAG, "updateSimId start")
            // When the brand check fails, nothing is read or written and the method only logs.
            if (!ContactsProviderUtils.isOnePlusBrand()) {
                Log.i(TAG, "updateSimId end")
                return
            }
            val start = System.currentTimeMillis()
            var cursor : Cursor? = null
            try {
                // The transaction covers the read and every update; if anything throws, the catch
                // skips setTransactionSuccessful and endTransaction in finally rolls all of them
                // back.
                db.beginTransaction()
                val subInfoList = SimCardUtils.colorgetActiveSubInfoList(context)
                // GROUP BY yields one row per distinct subscription_id, so each id is resolved
                // once; simid is -1 in these rows, and SimInfoInCallLog keeps that value when no
                // active SIM matches.
                cursor = db.rawQuery(
                    "SELECT subscription_id, simid FROM calls " +
                        "WHERE subscription_id IS NOT NULL AND simid = -1 " +
                        "GROUP by subscription_id",
                    null
                )
                val updateList = cursor.toArrayList {
                    SimInfoInCallLog(
                        subScriptionId = cursor.getString(0),
                        simId = cursor.getInt(1),
                        subInfoList = subInfoList
                    )
                }
                // The UPDATE matches on subscription_id alone, so it rewrites every call row with
                // that id; correctSimId catches its own errors, so one bad row does not abort the
                // transaction.
                db.compileStatement(
                    "UPDATE calls " +
                        "SET simid = ? " +
                        "WHERE subscription_id = ?"
                ).use { stat ->
                    updateList.forEach {
                        it.correctSimId(stat)
                    }
                }
                db.setTransactionSuccessful()
            } catch (e: Throwable) {
                Log.e(TAG, "updateSimId error. error is ${e.message}")
            } finally {
                cursor?.close()
                db.endTransaction()
                Log.i(TAG, "updateSimId done. Consumed time is ${System.currentTimeMillis() - start} ms")
            }
            Log.i(TAG, "updateSimId end")
        }

        /**
         * shorten min match values in phone lookup table that are longer than the min match parameter
         */
        fun updatePhoneLookup(contactsHelper: ContactsDatabaseHelper, db: SQLiteDatabase) {
            Log.i(TAG, "updatePhoneLookup start")
            if (!ContactsProviderUtils.isOnePlusBrand()) {
                Log.i(TAG, "updatePhoneLookup end")
                return
            }
            var cursor : Cursor? = null
            try {
                val minMatch = contactsHelper.minMatchParameter
                // minMatch is placed straight into the SQL text, and rows at or below that length
                // are left out; this method begins no transaction of its own.
                cursor = db.rawQuery(
                    "SELECT ${ContactsDatabaseHelper.PhoneLookupColumns.MIN_MATCH} FROM " +
                        "${ContactsDatabaseHelper.Tables.PHONE_LOOKUP} " +
                        "WHERE length(${ContactsDatabaseHelper.PhoneLookupColumns.MIN_MATCH}) > $minMatch",
                    null
                )
                val oldPhoneLookupList = cursor.toArrayList {
                    OldPhoneLookupItem(cursor.getString(0))
                }
                db.compileStatement(
                    "UPDATE ${ContactsDatabaseHelper.Tables.PHONE_LOOKUP} SET " +
                        "${ContactsDatabaseHelper.PhoneLookupColumns.MIN_MATCH} = ? WHERE " +
                        "${ContactsDatabaseHelper.PhoneLookupColumns.MIN_MATCH} = ?"
                ).use { stat ->
                    oldPhoneLookupList.forEach {
                        // For example, with a parameter of "7", a stored value "1234567890"
                        // becomes "1234567" and every row holding the longer value is updated.
                        it.correctMinMatch(stat, minMatch)
                    }
                }
                Log.i(TAG, "updatePhoneLookup setTransactionSuccessful")
            } catch (e: Throwable) {
                Log.e(TAG, "updatePhoneLookup error. error is ${e.message}")
            } finally {
                cursor?.close()
            }
            Log.i(TAG, "updatePhoneLookup end")
        }

        /**
         * forEach and map to arraylist
         * @param block the function to map each element in cursor to a list
         */
        fun <T> Cursor.toArrayList(block: (Cursor) -> T): ArrayList<T> {
            val list = ArrayList<T>()
            // moveToFirst returns false on an empty cursor, giving an empty list; block sees the
            // cursor moved to each row in turn.
            if (moveToFirst()) {
                do {
                    list.add(block(this))
                } while (moveToNext())
            }
            return list
        }
    }
}
