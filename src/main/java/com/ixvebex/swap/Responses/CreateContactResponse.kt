/*
 * Gson model of a reply that carries an ok flag and an optional message.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class CreateContactResponse (
    @SerializedName("ok")
    val ok: Boolean,
    @SerializedName("message")
    val message: String?
)
