/*
 * Gson model of a BTC balance, with confirmed and unconfirmed amounts, their USD values and a
 * rate; each field is nullable, so a missing key reads as null.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

data class BTC (
    @SerializedName("confirmed")
    val confirmed: Double?,

    @SerializedName("confirmedUSD")
    val confirmedUsd: Double?,

    @SerializedName("unconfirmed")
    val unconfirmed: Double?,

    @SerializedName("unconfirmedUSD")
    val unconfirmedUsd: Double?,

    @SerializedName("rate")
    val rate: Double?

) : java.io.Serializable
