/*
 * Gson request body carrying one wallet string under the JSON key wallet.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class AddressDetectRequest(

    @SerializedName("wallet")
    val wallet:String
)
