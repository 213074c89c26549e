/*
 * Gson model that reads only the ok flag from a JSON reply.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class NewEmailResponse (
    @SerializedName("ok") val ok: Boolean
)
