/*
 * Wraps one value string under the JSON key value for Gson.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class QrRequest (
    @SerializedName("value")
    val value: String
)
