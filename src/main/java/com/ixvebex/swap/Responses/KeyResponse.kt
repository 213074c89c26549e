/*
 * Gson model carrying a single non-null key string from a JSON reply.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class KeyResponse  (
    @SerializedName("key") val key: String
        )
