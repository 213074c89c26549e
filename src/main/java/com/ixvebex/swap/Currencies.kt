/*
 * One balance entry: a CurrencyS under "currency" and a mutable "amount".
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class Currencies(
    @SerializedName("currency")
    val currencies: CurrencyS,

    @SerializedName("amount")
    var amount: Double
) : java.io.Serializable
