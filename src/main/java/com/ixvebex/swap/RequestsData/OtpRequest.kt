/*
 * Wraps a single otp string under the JSON key otp for Gson.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class OtpRequest(
    @SerializedName("otp")
    val otp: String
)
