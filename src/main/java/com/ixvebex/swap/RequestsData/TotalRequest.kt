/*
 * Gson writes the five fields under keys matching their names, with id as a JSON number and
 * period, points and type as quoted strings.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class TotalRequest(
    @SerializedName("coin")
    val coin: String,
    @SerializedName("id")
    val id: Int,
    @SerializedName("period")
    val period: String,
    @SerializedName("points")
    val points: String,
    @SerializedName("type")
    val type: String
)
