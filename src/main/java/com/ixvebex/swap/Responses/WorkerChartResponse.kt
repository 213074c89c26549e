/*
 * Wraps lists of chart points, keyed by string, found under the JSON "data" field.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class WorkerChartResponse (
    @SerializedName("data")
    val data:Map<String,ArrayList<WorkerChart>>
)
