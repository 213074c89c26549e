/*
 * Gson body listing DeviceToBuy positions; it is also java.io.Serializable, which needs
 * DeviceToBuy to be Serializable too.
 */
package com.ixvebex.swap.RequestsData

import com.google.gson.annotations.SerializedName

data class BuyDeviceRequest(

    @SerializedName("positions")
    val positions:ArrayList<DeviceToBuy>
) : java.io.Serializable
