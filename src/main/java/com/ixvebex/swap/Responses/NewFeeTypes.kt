package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

/**
 * Network fee levels of one currency, in satoshi per byte.
 */
data class NewFeeTypes(
    @SerializedName("low") val low: Double,
    @SerializedName("mid") val mid: Double,
    @SerializedName("high") val high: Double
)
