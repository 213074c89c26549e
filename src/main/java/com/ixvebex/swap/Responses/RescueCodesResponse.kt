/*
 * Decodes the JSON array under codes into a list of strings.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class RescueCodesResponse(
        @SerializedName("codes") val codes: ArrayList<String>
)
