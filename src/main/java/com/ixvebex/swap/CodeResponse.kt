/*
 * Gson model with mutable, nullable status and data, both defaulting to null.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class CodeResponse (
    @SerializedName("status")
    var status: Int? = null,
    @SerializedName("data")
    var data: Data? = null
)
