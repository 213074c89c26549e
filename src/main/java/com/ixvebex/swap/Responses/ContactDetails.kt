/*
 * Gson model of a detailed contact whose wallets arrive as a list of ContactWallets. It implements
 * java.io.Serializable, and Java serialization of the wallets list works only because
 * ContactWallets is Serializable too.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class ContactDetails (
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
    @SerializedName("wallets")
    val wallets: ArrayList<ContactWallets>
) : java.io.Serializable
