package com.android.providers.contacts.util

import android.content.ContentResolver
import android.database.ContentObserver
import android.util.Log

import com.oplus.coreapp.appfeature.AppFeatureProviderUtils

class AppFeatureUtils {

    companion object {
        private const val TAG = "AppFeatureUtils"
        @JvmStatic
        fun isFeatureSupport(cr: ContentResolver, featureName: String): Boolean {
            return try {
                AppFeatureProviderUtils.isFeatureSupport(cr, featureName)
            } catch (e: Exception) {
                Log.e(TAG, "exception when isFeatureSupport $e")
                false
            }
        }

        @JvmStatic
        fun getString(cr: ContentResolver, featureName: String, defaultValue: String): String {
            return try {
                AppFeatureProviderUtils.getString(cr, featureName, defaultValue)
            } catch (e: Exception) {
                Log.e(TAG, "exception when getString $e")
                defaultValue
            }
        }

        @JvmStatic
        fun isFeatureSupportBySlotId(cr: ContentResolver, featureName: String, slotId: Int): Boolean {
            return try {
                AppFeatureProviderUtils.isFeatureSupport(cr, getFeatureIdBySlotId(slotId), featureName)
            } catch (e: Exception) {
                Log.e(TAG, "exception when isFeatureSupportBySlotId $e")
                false
            }
        }

        @JvmStatic
        fun getStringBySlotId(cr: ContentResolver, featureName: String, defaultValue: String, slotId: Int): String {
            return try {
                AppFeatureProviderUtils.getString(cr, getFeatureIdBySlotId(slotId), featureName, defaultValue)
            } catch (e: Exception) {
                Log.e(TAG, "exception when getString $e")
                defaultValue
            }
        }

        @JvmStatic
        fun registerContentObserver(cr: ContentResolver, slotId: Int, contentObserver: ContentObserver) {
            try {
                AppFeatureProviderUtils.registerContentObserver(cr, getFeatureIdBySlotId(slotId), true, contentObserver)
            } catch (e: Exception) {
                Log.e(TAG, "exception when registerContentObserver $e")
            }
        }

        @JvmStatic
        fun getStringList(cr: ContentResolver, featureName: String): List<String>? {
            return try {
                AppFeatureProviderUtils.getStringList(cr, featureName)
            } catch (e: Exception) {
                Log.e(TAG, "exception when getStringList $e")
                null
            }
        }

        private fun getFeatureIdBySlotId(slotId: Int): AppFeatureProviderUtils.FeatureID {
            return if (slotId == 0) {
                AppFeatureProviderUtils.FeatureID.DYNAMIC_SIMSLOT_1
            } else {
                AppFeatureProviderUtils.FeatureID.DYNAMIC_SIMSLOT_2
            }
        }
    }
}
