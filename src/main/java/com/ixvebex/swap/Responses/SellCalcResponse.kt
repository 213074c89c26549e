/*
 * Gson fills sellCost and confirmation from the JSON keys sell_cost and confirmation.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class SellCalcResponse(
    @SerializedName("sell_cost") val sellCost: Double,
    @SerializedName("confirmation") val confirmation: String
)
