/*
 * Wraps a single string read from the JSON key "wallet".
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class CurrAddressResponse (
@SerializedName("wallet") val wallet: String
)
