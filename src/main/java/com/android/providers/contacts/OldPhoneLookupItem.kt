package com.android.providers.contacts

import android.database.sqlite.SQLiteStatement
import android.util.Log

/**
 * a min match of phone lookup that is longer than the min match parameter
 */
class OldPhoneLookupItem(val minMatch: String) {
    val TAG = "OldPhoneLookupItem"
    /**
     * shorten the min match to the length given by the min match parameter
     */
    fun correctMinMatch(stat: SQLiteStatement, minMatchParameter: String) {
        try {
            // Keeps the first minMatchParameter characters, e.g. "12345678" with "7" gives
            // "1234567". A non-numeric parameter throws, which is only logged.
            val newMinMatch = minMatch.substring(0, minMatchParameter.toInt())
            stat.bindString(1, newMinMatch)
            stat.bindString(2, minMatch)
            stat.executeUpdateDelete()
            stat.clearBindings()
        } catch (e: Exception) {
            Log.e(TAG, "correctMinMatch error, e is ${e.toString()}")
        }
    }
}
