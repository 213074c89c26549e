package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class ProductivityResponse(
        @SerializedName("performanceLog") val perfomanceLog: ArrayList<ProdData>,
        @SerializedName("total") val total: Int
)
