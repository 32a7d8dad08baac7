/*
 * Gson wrapper pairing a count with a collection of RawContactBean records.
 */
package com.galdavik.statistics

import com.google.gson.annotations.SerializedName

data class RawContactBeans (
    @SerializedName("c") var count : Int?,
    @SerializedName("rl") var rawList : Collection<RawContactBean>,
) {}
