/*
 * Three integer levels that Gson reads from the keys low, mid and high.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class FeeTypes(
    @SerializedName("low") val low: Int,
    @SerializedName("mid") val mid: Int,
    @SerializedName("high") val high: Int
)
