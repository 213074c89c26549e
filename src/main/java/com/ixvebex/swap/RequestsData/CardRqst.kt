/*
 * Gson request body holding only a lang string under the key lang.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class CardRqst(

    @SerializedName("lang")
    val lang:String
)
