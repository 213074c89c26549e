/*
 * Holds one element of ElectricityResponse's data list; every field is nullable, and date stays an
 * unparsed string.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

data class ElectricityData (

    @SerializedName("amount" ) val amount : Double?,
    @SerializedName("rate"   ) val rate   : Double?,
    @SerializedName("kWhUSD" ) val kWhUSD : Double?,
    @SerializedName("date"   ) val date   : String?

)
