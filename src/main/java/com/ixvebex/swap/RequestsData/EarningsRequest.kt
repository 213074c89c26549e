/*
 * Paged Gson request with page, limit and a subaccount number, plus a required onlyPayment flag.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class EarningsRequest(
    @SerializedName("page")
    val page: Int,
    @SerializedName("limit")
    val limit: Int,
    @SerializedName("subaccount")
    val subaccount: Int,
    @SerializedName("onlyPayment")
    val onlyPayment: Boolean
)
