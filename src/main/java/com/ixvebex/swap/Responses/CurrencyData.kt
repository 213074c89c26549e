/*
 * Describes a currency and its decimalPlaces; it implements Serializable, which Crypto needs
 * because it nests this type.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class CurrencyData (
    @SerializedName("title") val title: String,
    @SerializedName("code") val code: String,
    @SerializedName("isCrypto") val isCrypto: Boolean,
    @SerializedName("decimalPlaces") val decimalPlaces: Int
) : java.io.Serializable
