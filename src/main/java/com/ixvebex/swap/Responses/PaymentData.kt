/*
 * Holds one payment record that Gson decodes from JSON, binding each property to its key by
 * @SerializedName.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

/**
 * All properties are nullable, so a key missing from the JSON leaves null there; kWhUSD reads the
 * key KWhUSD, whose capital K differs.
 */
data class PaymentData(
    @SerializedName("rate") val rate: Double?,
    @SerializedName("KWhUSD") val kWhUSD: Double?,
    @SerializedName("amount") val amount: Double?,
    @SerializedName("isSwap") val isSwap: Boolean?,
    @SerializedName("wallet") val wallet: String?,
    @SerializedName("hashrate") val hashrate: Double?,
    @SerializedName("hasElectro") val hasElectro: Boolean?,
    @SerializedName("fromUnpayed") val fromUnpayed: Double?,
    @SerializedName("electroPayment") val electroPayment: Double?,
    @SerializedName("account") val account: String?,
    @SerializedName("datetime") val datetime: String?,
    @SerializedName("time") val time: Long?,
    @SerializedName("type") val type: String?,
    @SerializedName("currency") val currency: String?,
    @SerializedName("diff") val diff: Double?,
    @SerializedName("txLink") val txLink: String?
)
