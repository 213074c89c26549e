/*
 * Wraps one page of subaccount records with its paging counters.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Only data is declared nullable; absent paging keys read as zero.
 */
data class SubaccountFullResponse(
    @SerializedName("data") val data: ArrayList<SubaccountData>?,
    @SerializedName("pages") val pages: Int,
    @SerializedName("page") val page: Int,
    @SerializedName("pageSize") val pageSize: Int
)
