/*
 * Gson model of a contact summary that refers to its avatar by id and name.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class Contact (
    @SerializedName("id")
    val id: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String,
    @SerializedName("avatarId")
    val avatarId: Int,
    @SerializedName("avatarName")
    val avatarName: String,
    @SerializedName("wallet")
    val wallet: String?
)
