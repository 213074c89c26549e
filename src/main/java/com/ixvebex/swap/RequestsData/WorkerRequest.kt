/*
 * Gson writes the six fields under keys matching their names, with subaccount, page and pageSize
 * as numbers and coin, active and search as quoted strings, so active is sent as text rather than
 * as a boolean.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class WorkerRequest(
    @SerializedName("subaccount")
    val subaccount: Int,
    @SerializedName("coin")
    val coin: String,
    @SerializedName("active")
    val active: String,
    @SerializedName("page")
    val page: Int,
    @SerializedName("pageSize")
    val pageSize: Int,
    @SerializedName("search")
    val search: String
)
