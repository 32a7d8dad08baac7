/*
 * Gson record pairing a MIME type id with its data string.
 */
package com.galdavik.statistics

import com.google.gson.annotations.SerializedName

data class DataBean(
    @SerializedName("m") var mimeTypeId: Long?,
    @SerializedName("d") var data: String?
) {}
