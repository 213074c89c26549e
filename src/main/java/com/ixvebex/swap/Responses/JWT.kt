/*
 * Gson model holding refresh and access token strings, either of which may be null.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class JWT (
    @SerializedName("refresh") val refresh: String?,
    @SerializedName("access") val access: String?
)
