/*
 * Gson request body naming a contactId plus page and pageSize integers for paging.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class ContactFeedRequest(

    @SerializedName("contactId")
    val contactId:Int,

    @SerializedName("page")
    val page:Int,

    @SerializedName("pageSize")
    val pageSize:Int
)
