/*
 * Holds one wallet's data as decoded by Gson, mapping the JSON "wallet" key to address and nesting
 * the currency as CurrDetails.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class WalletDetailsRspns (
    @SerializedName("currency")
    val currency: CurrDetails,
    @SerializedName("wallet")
    val address:String,
    @SerializedName("balance")
    val balance:String?,
    @SerializedName("pending")
    val pending:String?,
    @SerializedName("balanceUSD")
    val balanceUSD:String?,
    @SerializedName("pendingUSD")
    val pendingUSD:String?
)
