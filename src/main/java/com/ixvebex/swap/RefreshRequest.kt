/*
 * Request body with one string under the JSON key refresh.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class RefreshRequest(@SerializedName("refresh") val refresh: String)
