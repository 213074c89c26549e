/*
 * Gson model of a reply whose only field is the boolean under result.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class ValidateResponse(
    @SerializedName("result")
    val result: Boolean
)
