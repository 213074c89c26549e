/*
 * Gson request body carrying one contactId integer under the same JSON key.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class ContactDetailsRqst(

    @SerializedName("contactId")
    val contactId:Int
)
