/*
 * Serializable Gson body where currency, address and amount are strings, while feeLevel is a
 * Double.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class NewCurrSendRequest (

    @SerializedName("currency")
    val currency : String,
    @SerializedName("address")
    val address : String,
    @SerializedName("feeLevel")
    val feeLevel : Double,
    @SerializedName("amount")
    val amount : String

) : java.io.Serializable
