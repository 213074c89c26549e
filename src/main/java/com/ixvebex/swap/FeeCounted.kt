/*
 * Wraps the object under the JSON key data as FeeData.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class FeeCounted(
    @SerializedName("data") val feeData: FeeData
)
