/*
 * Gson request body that pairs a currency with an amount held as text.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class CurrencySBRequest(@SerializedName("currency") val currency: String,
                             @SerializedName("amount") val amount: String)
