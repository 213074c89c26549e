/*
 * Decodes a JSON object giving a worker count and a hashrate.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class PoolResponse(
        @SerializedName("workers") val workers: Int,
        @SerializedName("hashrate") val hashrate: Float
)
