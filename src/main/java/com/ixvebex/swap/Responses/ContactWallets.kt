/*
 * Gson model of one wallet of a contact, made Serializable so ContactDetails can be serialized
 * with it.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class ContactWallets (
    @SerializedName("id")
    val id: Int,
    @SerializedName("currency")
    val currency: String,
    @SerializedName("wallet")
    val wallet: String,
    var isEdit: Boolean = false
) : java.io.Serializable
