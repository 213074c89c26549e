/*
 * Reply to a one-time-code request: whether it succeeded, and the server's message.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class OtpResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("message") val message: String
)
