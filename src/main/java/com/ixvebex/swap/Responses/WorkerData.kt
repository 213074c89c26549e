/*
 * Holds one worker entry decoded by Gson, mapping "_id" to id, with hashrate, h1 and h12 as
 * doubles.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

/**
 * Because it implements java.io.Serializable, every field type here must also be serializable.
 */
data class WorkerData(
    @SerializedName("title")
    val title:String,
    @SerializedName("_id")
    val id:String,
    @SerializedName("active")
    val active:Boolean,
    @SerializedName("hashrate")
    val hashrate:Double,
    @SerializedName("h1")
    val h1:Double,
    @SerializedName("h12")
    val h12:Double,
    @SerializedName("dead")
    val dead:Boolean
) : java.io.Serializable
