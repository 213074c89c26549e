/*
 * Gson model carrying the currency balances listed under the JSON key "balances".
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class AccBalance (
    @SerializedName("balances")
    val balances: ArrayList<Currencies>
)
