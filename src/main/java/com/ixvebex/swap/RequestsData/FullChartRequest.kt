/*
 * Gson request that names a coin, with period and points also sent as strings, plus a list of
 * subaccount strings.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class FullChartRequest(
    @SerializedName("coin")
    val coin: String,
    @SerializedName("period")
    val period: String,
    @SerializedName("points")
    val points: String,
    @SerializedName("subaccounts")
    val subaccounts: ArrayList<String>
)
