/*
 * Gson request body holding a single currency string under the "currency" key.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class CurrAddressRequest (
    @SerializedName("currency")
    val currency : String
)
