/*
 * Gson model for a payments reply holding a PaymentData list, paging metadata, a type string and
 * an ok flag, all nullable so missing keys become null.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class FullPaymentsResponse (
    @SerializedName("data") val data: ArrayList<PaymentData>?,
    @SerializedName("meta") val meta: PayPageData?,
    @SerializedName("type") val type: String?,
    @SerializedName("ok") val ok: Boolean?
)
