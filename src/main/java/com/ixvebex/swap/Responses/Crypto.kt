/*
 * Holds one currency balance parsed by Gson, with a nested CurrencyData and the amount, pending
 * and USD figures kept as strings.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

/**
 * Java serialization of this class also needs CurrencyData to be Serializable, which it is; the
 * string amounts must be parsed before any arithmetic.
 */
data class Crypto (

    @SerializedName("currency"     ) val currData      : CurrencyData,
    @SerializedName("amount"       ) val amount        : String,
    @SerializedName("pending"      ) val pending       : String,
    @SerializedName("amountUSD"    ) val amountUSD     : String,
    @SerializedName("pendingUSD"   ) val pendingUSD    : String,
    @SerializedName("rateUSD"      ) val rateUSD       : String,
    @SerializedName("allowExchange") val allowExchange : Boolean

) : java.io.Serializable
