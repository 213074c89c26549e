/*
 * Gson model wrapping the BTC balance found under the JSON key "btc".
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class BalanceData(
    @SerializedName("btc")
    val btc: BTC
) : java.io.Serializable
