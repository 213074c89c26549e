/*
 * Pairs a currency's title and code with optional rates, left null when "rates" is absent.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class CurrDetails (
    @SerializedName("title") val title: String,
    @SerializedName("code") val code: String,
    @SerializedName("rates") val rate: DetailsRate?
)
