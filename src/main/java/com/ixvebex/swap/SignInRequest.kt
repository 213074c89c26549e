/*
 * Gson serializes the private email and code fields, and both default to null.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class SignInRequest(

    @SerializedName("email")
    private var email: String?=null,

    @SerializedName("code")
    private var code: String?=null
)
