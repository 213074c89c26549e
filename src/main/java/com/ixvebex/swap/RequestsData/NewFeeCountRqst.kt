/*
 * Has the same four fields as NewCurrSendRequestOtp but no one-time code, each bound to a JSON key
 * by Gson.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class NewFeeCountRqst(
    @SerializedName("currency")
    val currency: String,

    @SerializedName("address")
    val address: String,

    @SerializedName("feeLevel")
    val feeLevel: Double,

    @SerializedName("amount")
    val amount: String
)
