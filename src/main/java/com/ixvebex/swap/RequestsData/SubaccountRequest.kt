/*
 * Gson writes these four fields under keys matching their names, with page and pageSize as numbers
 * and extended as a boolean.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class SubaccountRequest(
    @SerializedName("coin")
    val coin: String,
    @SerializedName("page")
    val page: Int,
    @SerializedName("pageSize")
    val pageSize: Int,
    @SerializedName("extended")
    val extended: Boolean
)
