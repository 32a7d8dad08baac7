/*
 * Gson record of a deletion: its reason plus counts of contacts, hard-deleted and marked raw rows.
 */
package com.galdavik.statistics

import com.google.gson.annotations.SerializedName

data class DeleteContactBean(
  @SerializedName("rn") var reason: String?,
  @SerializedName("cc") var deleteContactsCount: Int?,
  @SerializedName("hrc") var deleteHardRawCount: Int?,
  @SerializedName("mrc") var deleteMarkRawCount: Int?,
) {}
