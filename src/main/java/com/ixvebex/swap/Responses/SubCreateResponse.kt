/*
 * Gson fills the ok flag, message text and numeric id from JSON.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class SubCreateResponse(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("message") val message: String,
    @SerializedName("id") val id: Int
)
