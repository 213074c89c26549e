/*
 * Carries three string fields that Gson writes as JSON, with addressTo sent under the key "to".
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class SendCurrRequest(
    @SerializedName("currency")
    val currency: String,
    @SerializedName("to")
    val addressTo: String,
    @SerializedName("amount")
    val amount: String

)
