/*
 * Wraps a single code string under the JSON key code for Gson.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class PoolRequest(
    @SerializedName("code")
    val code: String
)
