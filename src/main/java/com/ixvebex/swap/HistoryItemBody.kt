/*
 * Carries the details of one history entry as Gson fills them from the JSON object under "body".
 * Each property reads the key named in its SerializedName, which is how linkedAddress maps from
 * "linked_address". Nullable types let keys be absent, while fee, amount and direction are
 * declared non-null.
 */
package com.ixvebex.swap

import com.google.gson.annotations.SerializedName

/**
 * HistoryItem holds this object, and Java serialization of HistoryItem needs every field to be
 * Serializable, so this class implements it too. Unlike amount and currencyAmount, exchangedAmount
 * is kept as text.
 */
data class HistoryItemBody
(
        @SerializedName("id") val id: Int?,
        @SerializedName("fee") val fee: Double,
        @SerializedName("type") val type: String?,
        @SerializedName("amount") val amount: Double,
        @SerializedName("currency") val currency: String?,
        @SerializedName("direction") val direction: String,
        @SerializedName("feeCurrency") val feeCurrency: String?,
        @SerializedName("currencyAmount") val currencyAmount: Double?,
        @SerializedName("txid") val txid: String?,
        @SerializedName("status") val status: String?,
        @SerializedName("comment") val comment: String?,
        @SerializedName("confirmations") val confirmations: Int?,
        @SerializedName("confirmationsRequired") val confirmationsRequired: Int?,
        @SerializedName("linked_address") val linkedAddress: String?,
        @SerializedName("addressTo") val addressTo: String?,
        @SerializedName("addressFrom") val addressFrom: String?,
        @SerializedName("coin") val coin: String?,
        @SerializedName("pk") val pk: Int?,
        @SerializedName("fromExternalExchange") val fromExternalExchange: Boolean?,
        @SerializedName("exchangeStatusLink") val exchangeStatusLink: String?,
        @SerializedName("exchangedAmount") val exchangedAmount: String?
) : java.io.Serializable
