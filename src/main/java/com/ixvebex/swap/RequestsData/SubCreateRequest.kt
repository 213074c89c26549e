/*
 * A one-field body that Gson serializes as a JSON object with the single key title.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class SubCreateRequest(

    @SerializedName("title")
    val title: String
)
