/*
 * Gson model pairing offered devices with the KWhUSD value.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class OfferResponse(@SerializedName("devices") val devices: ArrayList<Device>, @SerializedName("KWhUSD") val kwhUsd: Double)
