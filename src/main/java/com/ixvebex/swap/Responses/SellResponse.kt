/*
 * Gson reads the single boolean JSON key ok into this result.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class SellResponse(
    @SerializedName("ok") val ok: Boolean
)
