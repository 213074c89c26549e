/*
 * Wraps a nullable list of SimpleSub items read from the JSON key data.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class SimpleSubListResponse(
        @SerializedName("data") val data: ArrayList<SimpleSub>?)
