/*
 * Gson model wrapping a chart reply's data array as a list of WorkerChart objects.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class FullChartResponse (
    @SerializedName("data") val data: ArrayList<WorkerChart>)
