/*
 * Gson model whose "data" key holds an AddressData with the address string.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class BtcAddress (
    @SerializedName("data")
    val data: AddressData
)
