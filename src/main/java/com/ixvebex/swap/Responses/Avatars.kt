/*
 * Gson model of one avatar entry, pairing a numeric id with a name.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class Avatars (
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String
)
