/*
 * Holds an integer id, a nullable confirmation and a required otp string, each bound to a JSON key
 * by Gson.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class SellOtpRequest(
    @SerializedName("id")
    val id: Int,

    @SerializedName("confirmation")
    val confirmation: String?,

    @SerializedName("otp")
    val otp: String,
)
