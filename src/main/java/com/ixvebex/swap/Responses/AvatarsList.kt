/*
 * Gson model of an avatar list plus a "baseUrl" string. The Kotlin names differ from the JSON
 * keys: avatarsList reads "avatars" and avatarUrl reads "baseUrl".
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class AvatarsList (
    @SerializedName("avatars")
    val avatarsList: ArrayList<Avatars>,
    @SerializedName("baseUrl")
    val avatarUrl: String
)
