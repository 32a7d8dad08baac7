/*
 * Gson record of one raw contact: its reason, id and nested DataBean rows.
 */
package com.galdavik.statistics

import com.google.gson.annotations.SerializedName

data class RawContactBean(
    @SerializedName("rn") var reason: String?,
    @SerializedName("id") var rawContactId : Long?,
    @SerializedName("dl") var dataList : MutableList<DataBean>?,
    ) {}
