/*
 * Gson request body for editing a contact: contact id, avatar id, name and description, all
 * non-null.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class EditContactRqst(
    @SerializedName("contactId")
    val contactId: Int,
    @SerializedName("avatarId")
    val avatarId: Int,
    @SerializedName("name")
    val name: String,
    @SerializedName("description")
    val description: String
)
