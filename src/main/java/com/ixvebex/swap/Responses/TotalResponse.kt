/*
 * Unwraps the JSON envelope whose data key holds the total revenue object.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class TotalResponse(
    @SerializedName("data") val data: TotalData
)
