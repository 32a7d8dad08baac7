/*
 * Resolves the subscription id for one call-log subscription_id value and writes it back. The init
 * block scans the active SIM list, and correctSimId updates only when a match was found.
 */
package com.android.providers.contacts

import android.database.sqlite.SQLiteStatement
import android.telephony.SubscriptionInfo
import android.util.Log

/**
 * Wrapper for sim information in call logs
 */
class SimInfoInCallLog(val subScriptionId: String, simId: Int, subInfoList: List<SubscriptionInfo>) {

    val TAG = "SimInfoInCallLog"

    val DEFAULT_SIM_ID = -1

    var simId: Int = DEFAULT_SIM_ID

    init {
        this.simId = simId
        for (sim in subInfoList) {
            val iccId = sim.iccId
            // For example, an id "ABC12" matches an entry whose iccId is "ABC1" and takes its
            // subscriptionId; later matches overwrite earlier ones.
            if (subScriptionId.startsWith(iccId)) {
                this.simId = sim.subscriptionId
            }
        }
    }

    /**
     * correct sim id in call logs
     */
    fun correctSimId(stat: SQLiteStatement) {
        try {
            // If simId is still -1, nothing is written.
            if (this.simId != DEFAULT_SIM_ID) {
                stat.bindLong(1, this.simId.toLong())
                stat.bindString(2, this.subScriptionId)
                stat.executeUpdateDelete()
                stat.clearBindings()
            }
        } catch (e: Exception) {
            Log.e(TAG, "updated error , error is ${e.toString()}")
        }
    }
}
