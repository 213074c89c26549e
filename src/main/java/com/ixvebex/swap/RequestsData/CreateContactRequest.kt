/*
 * Gson request body with avatarId, name and description; each property name matches its JSON key.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class CreateContactRequest(

    @SerializedName("avatarId")
    val avatarId:Int,

    @SerializedName("name")
    val name:String,

    @SerializedName("description")
    val description:String
)
