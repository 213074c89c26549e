/*
 * Gson model for a mining pool entry: one host with its list of port numbers.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class MiningPoolsResponse (
    @SerializedName("host") val host: String,
    @SerializedName("ports") val ports: ArrayList<Int>
)
