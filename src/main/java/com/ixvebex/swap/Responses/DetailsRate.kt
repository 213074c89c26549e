/*
 * Holds two nullable doubles, fromBTC and toBTC, used as the optional rates of CurrDetails.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class DetailsRate (
    @SerializedName("fromBTC") val fromBTC: Double?,
    @SerializedName("toBTC") val toBTC: Double?
)
