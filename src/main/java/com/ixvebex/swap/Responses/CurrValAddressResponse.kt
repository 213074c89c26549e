/*
 * Carries an ok flag with a nullable message, plus the internal and isCrypto flags, each read from
 * its matching JSON key.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class CurrValAddressResponse (
    @SerializedName("ok"      ) val ok       : Boolean,
    @SerializedName("message" ) val message  : String?,
    @SerializedName("internal") val internal : Boolean,
    @SerializedName("isCrypto") val isCrypto : Boolean
)
