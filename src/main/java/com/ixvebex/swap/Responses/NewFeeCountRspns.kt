package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

/**
 * fee arrives as a plain decimal string; message is set when ok is false.
 */
data class NewFeeCountRspns(
    @SerializedName("ok") val ok: Boolean,
    @SerializedName("fee") val fee: String,
    @SerializedName("message") val message: String?
)
