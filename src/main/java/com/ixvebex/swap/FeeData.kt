/*
 * Holds the fee from JSON as a String, not a number.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class FeeData(
    @SerializedName("fee") val fee: String
)
