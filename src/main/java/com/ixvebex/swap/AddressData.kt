/*
 * Gson model mapping the JSON "address" field onto the btcAddress property.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class AddressData(
    @SerializedName("address")
    val btcAddress: String
)
