/*
 * Carries a send payload plus a one-time code, mapped to JSON keys by Gson; amount is text, while
 * feeLevel is a numeric Double.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class NewCurrSendRequestOtp(
    @SerializedName("currency")
    val currency: String,

    @SerializedName("address")
    val address: String,

    @SerializedName("feeLevel")
    val feeLevel: Double,

    @SerializedName("amount")
    val amount: String,

    @SerializedName("otp")
    val otp: String,
)
