/*
 * Gson body for a BTC transfer, made of the destination address, the amount as a string and an
 * integer feeLevel.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class TransactionBTC(
    @SerializedName("address")
    val address: String,
    @SerializedName("amount")
    val amount: String,
    @SerializedName("feeLevel")
    val feeLevel: Int
)
