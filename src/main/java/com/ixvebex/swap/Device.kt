/*
 * Gson-mapped device record; mCounter has no SerializedName, so Gson uses the field name itself,
 * and it stays nullable and mutable.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("pk") val pk: Int,
    @SerializedName("vendor") val vendor: String,
    @SerializedName("model") val model: String,
    @SerializedName("hashrateStr") val hashrateStr: String,
    @SerializedName("power") val power: Int,
    @SerializedName("algo") val algo: String,
    @SerializedName("cost") val cost: Double,

    var mCounter: Int?
)
