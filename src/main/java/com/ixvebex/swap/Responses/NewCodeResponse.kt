/*
 * Gson model for a code reply with ok and otp flags plus a nullable otpToken and nested JWT, so
 * either may be absent.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class NewCodeResponse (
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("otp") val otp: Boolean,
    @SerializedName("otpToken") val otpToken: String?,
    @SerializedName("jwt") val jwt: JWT?)
