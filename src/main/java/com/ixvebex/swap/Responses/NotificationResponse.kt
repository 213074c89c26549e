/*
 * Server reply that carries only whether the request was accepted.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class NotificationResponse(
    @SerializedName("ok") val ok: Boolean
)
