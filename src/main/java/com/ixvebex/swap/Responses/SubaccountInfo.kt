/*
 * Pairs a subaccount's numeric pk with its title, read from JSON.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class SubaccountInfo(
    @SerializedName("pk") val pk: Int,
    @SerializedName("title") val title: String
)
