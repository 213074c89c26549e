/*
 * Gson request body whose coin property is sent as the JSON key currencyFilter.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class ContactByCoinRqst(

    @SerializedName("currencyFilter")
    val coin:String
)
