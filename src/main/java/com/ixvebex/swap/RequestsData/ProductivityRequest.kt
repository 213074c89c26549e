/*
 * Names a subaccount and a coin plus page and limit integers, all written as Gson JSON fields.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class ProductivityRequest(
    @SerializedName("subaccount")
    val subaccount: Int,

    @SerializedName("coin")
    val coin: String,

    @SerializedName("page")
    val page: Int,

    @SerializedName("limit")
    val limit: Int,
)
