/*
 * Gson request body that names one address by its integer addressId.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class DeleteAddressRqst (

    @SerializedName("addressId")
    val addressId : Int
)
