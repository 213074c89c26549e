/*
 * Wraps the owned device list, which may be null.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class MyDevicesResponse(@SerializedName("owned") val owned: ArrayList<MyDevice>?)
