/*
 * Gson model of one page of history results, holding page counts, the echoed filters and the items
 * on that page.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class HistoryResponse(@SerializedName("page") val page: Int,
                           @SerializedName("pages") val pages: Int,
                           @SerializedName("pageSize") val pageSize: Int,
                           @SerializedName("kind") val kind: String,
                           @SerializedName("space") val space: String,
                           @SerializedName("datetimeFrom") val datetimeFrom: Double?,
                           @SerializedName("datetimeTo") val datetimeTo: Double?,
                           @SerializedName("data") val data: ArrayList<HistoryItem>?)
