/*
 * Gson model that reads the single string under the JSON key "access".
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class AccessResponse(
    @SerializedName("access")
    val access: String
)
