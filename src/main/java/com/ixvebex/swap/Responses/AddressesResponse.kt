/*
 * Gson model of a response whose "coins" key holds a list of strings.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class AddressesResponse(
    @SerializedName("coins")
    val coins: ArrayList<String>
)
