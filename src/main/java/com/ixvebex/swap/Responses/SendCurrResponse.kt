/*
 * Gson maps an integer status and optional message text from JSON.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class SendCurrResponse(
    @SerializedName("status") val status: Int,
    @SerializedName("message") val message: String?
)
