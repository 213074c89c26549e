/*
 * Decodes an amount and its inUSD value, both as Float, from JSON.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class ResultCalc(
        @SerializedName("amount") val amount: Float,
        @SerializedName("inUSD") val inUSD: Float
)
