/*
 * Gson model for a send reply with an ok flag and an optional message.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class NewCurrSendResponse (
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("message") val message: String?
        )
