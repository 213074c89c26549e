/*
 * Holds a platform string and a token as two JSON fields via Gson.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class NotificationRequest(
    @SerializedName("platform")
    val platform: String,

    @SerializedName("token")
    val token: String
)
