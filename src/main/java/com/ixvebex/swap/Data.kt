/*
 * Gson target for access, refresh and email values; any key missing from the JSON leaves its field
 * null.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

class Data{
    @SerializedName("access") var access: String? = null
    @SerializedName("refresh") var refresh: String? = null
    @SerializedName("email") var email: String? = null
}
