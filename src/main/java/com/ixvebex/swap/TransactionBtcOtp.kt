/*
 * Carries the same address, amount and feeLevel fields as TransactionBTC plus an otp string, and
 * Gson writes all four under matching keys.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class TransactionBtcOtp(
    @SerializedName("address")
    val address: String,
    @SerializedName("amount")
    val amount: String,
    @SerializedName("feeLevel")
    val feeLevel: Int,
    @SerializedName("otp")
    val otp: String
)
