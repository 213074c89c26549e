/*
 * Serializable Gson item that pairs a pk with a count, both integers.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class DeviceToBuy (
    @SerializedName("pk")
    val pk: Int,
    @SerializedName("count")
    val count: Int
) : java.io.Serializable
