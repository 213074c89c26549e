/*
 * Gson model for balance, BTC-to-USD rate, a USD summary string, invest payback and 24-hour
 * hashrate.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class HomeData (
    @SerializedName("balanceBTC") val balanceBtc: Double,
    @SerializedName("BTCtoUSD") val btcToUsd: Double,
    @SerializedName("summaryUSD") val summaryUsd: String,
    @SerializedName("investPayback") val investPayBack: Double,
    @SerializedName("hashrate24h") val hashrate24h: Float)
