/*
 * Gson request body that pairs a currency string with an address string.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class CurrValAddressRequest (

    @SerializedName("currency")
    val currency : String,
    @SerializedName("address")
    val address : String

)
