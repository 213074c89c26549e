/*
 * Holds one chart point decoded by Gson, pairing a numeric time and a string ts with a float
 * value.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class WorkerChart (
    @SerializedName("time")
    val time:Long,
    @SerializedName("ts")
    val ts:String,
    @SerializedName("value")
    val value:Float

)
