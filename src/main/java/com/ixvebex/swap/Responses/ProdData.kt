/*
 * One performance-log entry as Gson decodes it, giving hashrate both as a number and as text.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class ProdData(
        @SerializedName("hashrate") val hashrate: Float,
        @SerializedName("earned") val earned: Double,
        @SerializedName("createdAt") val createdAt: String,
        @SerializedName("hashrateString") val hashrateString: String
)
