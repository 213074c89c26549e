/*
 * Gson request body holding only the page and limit integers used for paging.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class FullPayRequest(
    @SerializedName("page")
    val page: Int,
    @SerializedName("limit")
    val limit: Int
)
