/*
 * Gson model holding a single "link" string, declared nullable so it may be absent.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class CardRspns (
    @SerializedName("link")
    val link: String?
)
