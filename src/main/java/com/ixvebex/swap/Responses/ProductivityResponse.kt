/*
 * Decodes performanceLog, a list of ProdData entries, plus an integer total, from JSON.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class ProductivityResponse(
        @SerializedName("performanceLog") val performanceLog: ArrayList<ProdData>,
        @SerializedName("total") val total: Int
)
