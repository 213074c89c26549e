/*
 * Paged Gson request with page, limit and subaccount; here onlyPayment is nullable, unlike the
 * other fields.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class ElectricityRequest(
    @SerializedName("page")
    val page: Int,
    @SerializedName("limit")
    val limit: Int,
    @SerializedName("subaccount")
    val subaccount: Int,
    @SerializedName("onlyPayment")
    val onlyPayment: Boolean?
)
