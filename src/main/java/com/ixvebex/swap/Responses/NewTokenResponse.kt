package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

/**
 * jwt is absent when the one-time code was rejected.
 */
data class NewTokenResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("jwt") val jwt: JWT?
)
