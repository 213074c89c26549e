/*
 * Holds paging metadata decoded by Gson: the currency, the subaccount names, and integer page,
 * limit, offset and pages values.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

data class WorkerMeta (
    @SerializedName("currency")
    val currency:String,
    @SerializedName("subaccounts")
    val subaccounts:ArrayList<String>,
    @SerializedName("page")
    val page:Int,
    @SerializedName("limit")
    val limit:Int,
    @SerializedName("offset")
    val offset:Int,
    @SerializedName("pages")
    val pages:Int
)
