/*
 * Holds two non-null doubles read from the JSON keys "BTC" and "USD".
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class EarnInfo (
    @SerializedName("BTC") val btc: Double,
    @SerializedName("USD") val usd: Double
)
