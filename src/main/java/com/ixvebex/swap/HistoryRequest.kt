/*
 * Gson request body for one page of history, filtered by kind, space, direction and optional time
 * bounds.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class HistoryRequest(@SerializedName("page") val page: Int,
                          @SerializedName("kind") val kind: String,
                          @SerializedName("space") val space: String,
                          @SerializedName("direction") val direction: String,
                          @SerializedName("datetimeFrom") val dateTimeFrom: Double?,
                          @SerializedName("datetimeTo") val datetimeTo: Double?)
