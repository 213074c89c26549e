/*
 * Gson model for investment stats that combines nested SubaccountInfo and EarnInfo objects with
 * device count, hashrate, total price and payback.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class InvestStatResponse (
    @SerializedName("subaccount") val subaccount: SubaccountInfo,
    @SerializedName("devices") val devices: Int,
    @SerializedName("hashrate24") val hash24: Float,
    @SerializedName("totalPrice") val totalPrice: Double,
    @SerializedName("earned") val earned: EarnInfo,
    @SerializedName("payback") val payback: Float)
