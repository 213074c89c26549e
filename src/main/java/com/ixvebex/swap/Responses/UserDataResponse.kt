/*
 * Holds an account's email and its tfa flag, both read from JSON.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class UserDataResponse(
    @SerializedName("email") val email: String,
    @SerializedName("tfa") val tfa: Boolean
)
