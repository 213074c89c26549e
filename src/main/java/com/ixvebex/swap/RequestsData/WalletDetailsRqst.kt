/*
 * Wraps a single currency string that Gson serializes as a JSON object with one key.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class WalletDetailsRqst(
    @SerializedName("currency")
    val currency: String
)
