/*
 * Gson model pairing an integer "status" with the balance found under "data".
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class BTCBalance(
    @SerializedName("data")
    val balanceData: BalanceData,

    @SerializedName("status")
    val status: Int
) : java.io.Serializable
