/*
 * Gson maps title, code, amount and rates onto this record; only amount can change after parsing.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class CurrencyS(
    @SerializedName("title") val currTitle: String,
    @SerializedName("code") val currCode: String,
    @SerializedName("amount") var amount: Double,
    @SerializedName("rates") val currRates: Rate
) : java.io.Serializable
