package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

/**
 * Paging of the payment rows.
 */
data class PayPageData(
    @SerializedName("page") val page: Int?,
    @SerializedName("pages") val pages: Int?
)
