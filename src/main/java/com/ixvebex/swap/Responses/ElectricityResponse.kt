/*
 * Wraps a list of ElectricityData entries with PageData metadata, a type string and an ok flag,
 * all nullable.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class ElectricityResponse(

    @SerializedName("data") val data: ArrayList<ElectricityData>?,
    @SerializedName("meta") val meta: PageData?,
    @SerializedName("type") val type: String?,
    @SerializedName("ok") val ok : Boolean?

)
