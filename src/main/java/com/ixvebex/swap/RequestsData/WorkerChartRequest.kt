/*
 * Gson serializes coin, period and points as strings and workers as a JSON array of strings, so an
 * empty list is written as an empty array.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class WorkerChartRequest(
    @SerializedName("coin")
    val coin: String,
    @SerializedName("workers")
    val workers: ArrayList<String>,
    @SerializedName("period")
    val period: String,
    @SerializedName("points")
    val points: String
)
