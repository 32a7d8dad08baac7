package com.galdavik.statistics

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext

class BatchAccessStats {
    private var insertData = HashMap<Long, RawContactBean>()
    private var updateData = HashMap<Long, RawContactBean>()
    private var deleteData = HashMap<Long, RawContactBean>()
    private var deleteContactData: MutableList<DeleteContactBean> = mutableListOf()
    /**
     * Every map and list access runs on this one thread, so the HashMaps need no locking.
     * finishBatch closes it, so an instance serves one batch.
     */
    @OptIn(DelicateCoroutinesApi::class)
    private val singleThreadDispatcher = newSingleThreadContext("BatchAccessStatsThread")

    private var callingPackage: String? = null

    constructor(callingPackage: String?) {
        this.callingPackage = callingPackage
    }

    constructor()

    fun incrementInsertStats(rawId: Long, mimeTypeId: Long?, data: String?, reason: String?) {
        addStatisticBeanData(insertData, rawId, mimeTypeId, data, reason)
    }

    fun incrementUpdateStats(rawId: Long, mimeTypeId: Long?, data: String?, reason: String?) {
        addStatisticBeanData(updateData, rawId, mimeTypeId, data, reason)
    }

    fun incrementDeleteStats(rawId: Long, mimeTypeId: Long?, data: String?, reason: String?) {
        addStatisticBeanData(deleteData, rawId, mimeTypeId, data, reason)
    }

    private fun addStatisticBeanData(hashData: HashMap<Long, RawContactBean>, rawId: Long, mimeTypeId: Long?, data: String?, reason: String?) {
        // Entries with null data are dropped.
        if (data != null) {
            GlobalScope.launch(singleThreadDispatcher) {
                // Only the first entry's reason for a rawId is kept; later reasons are ignored.
                if (hashData.containsKey(rawId)) {
                    hashData[rawId]?.dataList?.add(DataBean(mimeTypeId, data))
                } else {
                    val dataList = mutableListOf<DataBean>()
                    dataList += DataBean(mimeTypeId, data)
                    hashData[rawId] = RawContactBean(reason, rawId, dataList)
                }
            }
        }
    }

    fun incrementDeleteContactStats(deleteReason: String?, deleteContactsCount: Int?, deleteHardRawCount: Int?, deleteMarkRawCount: Int?){
        GlobalScope.launch(singleThreadDispatcher) {
            deleteContactData.add(DeleteContactBean(deleteReason, deleteContactsCount, deleteHardRawCount, deleteMarkRawCount))
        }
    }

    fun finishBatch(context: Context, batchStatus: ThreadLocal<BatchAccessStats>) {
        // Tasks on the single thread run in order, so this sees every increment queued before
        // finishBatch.
        GlobalScope.launch(singleThreadDispatcher) {
            val inertRawContactBeans = toJson(insertData)
            val updateRawContactBeans = toJson(updateData)
            val deleteRawContactBeans = toJson(deleteData)
            // Empty sections are passed as null instead of an empty JSON array.
            var deleteContactBeanBeans = if (deleteContactData.isEmpty()) {
                null
            } else {
                Gson().toJson(deleteContactData, object : TypeToken<ArrayList<DeleteContactBean>>() {}.type)
            }
            StatisticsUtils.addBatchStatistics(context, callingPackage, inertRawContactBeans, updateRawContactBeans, deleteRawContactBeans, deleteContactBeanBeans)
            callingPackage = null
            insertData.clear()
            updateData.clear()
            deleteData.clear()
            deleteContactData.clear()
            batchStatus.remove()
            singleThreadDispatcher.close()
        }
    }

    private fun toJson(data: HashMap<Long, RawContactBean>): String? {
        return if (data.isEmpty()) {
            null
        } else {
            // The count is distinct raw contacts, not data rows: 3 rawIds with 5 rows gives 3.
            val rawContactBeans = RawContactBeans(data.size, data.values)
            StatisticsUtils.garble(rawContactBeans)
            Gson().toJson(rawContactBeans, object : TypeToken<RawContactBeans>() {}.type)
        }
    }

}
