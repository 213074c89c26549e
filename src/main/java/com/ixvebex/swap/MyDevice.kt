/*
 * Gson model of one owned device entry, made Serializable so a whole entry can go through Java
 * serialization.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class MyDevice(@SerializedName("pk") val pk: Int?,
                    @SerializedName("worker_name") val workerName: String,
                    @SerializedName("device") val device: DeviceData?,
                    @SerializedName("tx") val tx: Int?,
                    @SerializedName("cost") val cost: Double?,
                    @SerializedName("createdAt") val createdAt: Long) : java.io.Serializable
