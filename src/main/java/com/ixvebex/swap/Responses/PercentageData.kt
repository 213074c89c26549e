/*
 * Carries three values decoded from JSON, all kept as strings rather than numbers.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class PercentageData(
        @SerializedName("specific") val specific: String,
        @SerializedName("absolute") val absolute: String,
        @SerializedName("percentage") val percentage: String
)
