/*
 * Gson model reading "result" into amountTo and "fee", both kept as strings.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class CurrencyCalcResponse(
    @SerializedName("result")
    val amountTo: String,
    @SerializedName("fee")
    val fee: String
)
