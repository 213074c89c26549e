/*
 * Gson request body; id, coin and address serialize as contactId, currency and wallet.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class AddAddressRequest(

    @SerializedName("contactId")
    val id:Int,

    @SerializedName("currency")
    val coin:String,

    @SerializedName("wallet")
    val address:String
)
