/*
 * Holds one history entry as Gson reads it from JSON keys of the same names, with its details
 * nested in HistoryItemBody.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class HistoryItem
(
        @SerializedName("id") val id: Int,
        @SerializedName("kind") val kind: String,
        @SerializedName("space") val space: String,
        @SerializedName("createdAt") val createdAt: Double?,
        @SerializedName("body") val body: HistoryItemBody
) : java.io.Serializable
