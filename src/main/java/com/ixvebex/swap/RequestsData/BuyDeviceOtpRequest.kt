/*
 * Gson request body pairing DeviceToBuy positions with an otp string that may be null.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class BuyDeviceOtpRequest(

    @SerializedName("positions")
    val positions:ArrayList<DeviceToBuy>,

    @SerializedName("otp")
    val otp:String?
)
