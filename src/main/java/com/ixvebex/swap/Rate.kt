/*
 * Keeps toBTC and fromBTC as strings, not as parsed numbers.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class Rate(@SerializedName("toBTC") val toBTC: String,
                @SerializedName("fromBTC") val fromBTC: String) : java.io.Serializable
