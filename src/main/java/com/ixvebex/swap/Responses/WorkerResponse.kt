/*
 * Holds the top-level Gson result for a worker list, pairing the WorkerData entries and WorkerMeta
 * with type, ok and its own page and pages fields.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class WorkerResponse(
    @SerializedName("data")
    val data:ArrayList<WorkerData>,
    @SerializedName("meta")
    val meta:WorkerMeta,
    @SerializedName("type")
    val type:String,
    @SerializedName("ok")
    val ok:Boolean,
    @SerializedName("pages")
    val pages:Int,
    @SerializedName("page")
    val page:Int
)
