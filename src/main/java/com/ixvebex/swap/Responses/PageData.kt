package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

/**
 * Paging of the electricity rows.
 */
data class PageData(
    @SerializedName("page") val page: Int?,
    @SerializedName("pages") val pages: Int?
)
