/*
 * Gson request body sending a coin name and a value, both as strings.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class CalcMiningRequest(

    @SerializedName("coin")
    val coin:String,

    @SerializedName("value")
    val value:String
)
