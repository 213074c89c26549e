/*
 * Couples an otpToken with the entered otp as two Gson-mapped strings.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class NewOtpRequest(
    @SerializedName("otpToken")
    val otpToken: String,

    @SerializedName("otp")
    val otp: String
)
