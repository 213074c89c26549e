/*
 * Both id and title are nullable, so missing JSON keys stay null.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class SimpleSub(
    @SerializedName("id") val id: Int?,
    @SerializedName("title") val title: String?)
