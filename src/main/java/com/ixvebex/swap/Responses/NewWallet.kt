package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

/**
 * The wallet list: the USD total, today's change and the crypto and fiat rows.
 */
data class NewWallet(
    @SerializedName("summaryUsd") val summaryUsd: String,
    @SerializedName("percentageData") val percentageData: PercentageData,
    @SerializedName("cryptoList") val cryptoList: ArrayList<Crypto>,
    @SerializedName("stableList") val stableList: ArrayList<Stable>
)
