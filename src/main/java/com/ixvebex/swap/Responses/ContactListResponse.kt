/*
 * Gson model that reads the "contacts" array into contactList as Contact summaries.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class ContactListResponse (
    @SerializedName("contacts")
    val contactList: ArrayList<Contact>
)
