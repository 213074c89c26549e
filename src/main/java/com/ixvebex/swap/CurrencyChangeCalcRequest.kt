/*
 * Gson request body; the amountFrom property is written under the JSON key amount.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class CurrencyChangeCalcRequest(
    @SerializedName("from") val from: String,
    @SerializedName("to") val to: String,
    @SerializedName("amount") val amountFrom: String)
