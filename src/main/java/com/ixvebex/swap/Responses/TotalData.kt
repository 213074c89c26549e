/*
 * Carries the total_revenue number found inside a response's data object.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class TotalData(
    @SerializedName("total_revenue") val totalRevenue: Double
)
