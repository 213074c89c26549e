/*
 * Decodes an address plus optional currency and amount; only address is declared non-null.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class QrResponse(
    @SerializedName("currency") val currency: String?,
    @SerializedName("address") val address: String,
    @SerializedName("amount") val amount: String?
)
