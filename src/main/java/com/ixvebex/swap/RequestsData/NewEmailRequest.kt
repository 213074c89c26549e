/*
 * Pairs an email with a nullable code under Gson JSON keys.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class NewEmailRequest(
    @SerializedName("email")
    val email: String,

    @SerializedName("code")
    val code: String?
)
