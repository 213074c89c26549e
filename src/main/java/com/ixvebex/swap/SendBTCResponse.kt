/*
 * Gson model of a send reply with an integer status and a nullable message.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class SendBTCResponse(
    @SerializedName("status")
    val status: Int,
    @SerializedName("message")
    val message: String?
)
