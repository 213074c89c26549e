/*
 * Gson maps a title and an exists flag from JSON.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class SubCheckResponse(
    @SerializedName("title") val title: String,
    @SerializedName("exists") val exists:Boolean
)
