/*
 * Matches SellOtpRequest without otp, and is the only request class here that implements
 * java.io.Serializable.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class SellRequest(
    @SerializedName("id")
    val id: Int,

    @SerializedName("confirmation")
    val confirmation: String?,
) : java.io.Serializable
