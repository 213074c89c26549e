/*
 * Same JSON keys as Device without mCounter: hashrateStr lands in the hashrate property, every
 * missing key gives null, and Serializable allows Java serialization.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class DeviceData (
    @SerializedName("pk") val pk: Int?,
    @SerializedName("vendor") val vendor: String?,
    @SerializedName("model") val model: String?,
    @SerializedName("hashrateStr") val hashrate: String?,
    @SerializedName("power") val power: Int?,
    @SerializedName("algo") val algo: String?,
    @SerializedName("cost") val cost: Double?
    ) : java.io.Serializable
