/*
 * Gson reads currency data, amounts and the USD rate as strings, plus an allowExchange flag; Java
 * serialization also needs CurrencyData to be serializable.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class Stable(
    @SerializedName("currency") val currData:CurrencyData,
    @SerializedName("amount") val amount:String,
    @SerializedName("amountUSD") val amountUSD:String,
    @SerializedName("rateUSD") val rateUSD:String,
    @SerializedName("allowExchange") val allowExchange :Boolean
) : java.io.Serializable
