/*
 * Gson model of a calculation reply: a Float "result" with a ResultCalc object under
 * "resultDetail".
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class CalcMiningResponse (
    @SerializedName("result")
    val result: Float,
    @SerializedName("resultDetail")
    val resultDetail: ResultCalc
)
