/*
 * Holds one subaccount record parsed by Gson, each property filled from the JSON key named in its
 * SerializedName annotation rather than from the property name.
 */
package com.ixvebex.swap.Responses

import com.google.gson.annotations.SerializedName

/**
 * Types follow the declarations: current_hashrate, balance, watchers and workers_active are kept
 * as text, while hashrate, hashrate_1h, hashrate_24h and mined_24 are doubles, and mined_24 lands
 * in mined24h.
 */
data class SubaccountData(
    @SerializedName("subaccount") val subaccount: String,
    @SerializedName("id") val id: Int,
    @SerializedName("can_edit") val canEdit: Boolean,
    @SerializedName("wallet") val wallet: String,
    @SerializedName("paymethod") val paymethod: String,
    @SerializedName("comments") val comments: String,
    @SerializedName("current_hashrate") val currentHashrate: String,
    @SerializedName("active_workers") val activeWorkers: String,
    @SerializedName("balance") val balance: String,
    @SerializedName("watchers") val watchers: String,
    @SerializedName("invest") val invest: Boolean,
    @SerializedName("wallet_id") val walletId: Int,
    @SerializedName("notify") val notify: Boolean,
    @SerializedName("workers_active") val workersActive: String,
    @SerializedName("workers_inactive") val workersInactive: Int,
    @SerializedName("workers_summary") val workersSummary: String,
    @SerializedName("hashrate") val hashrate: Double,
    @SerializedName("hashrate_1h") val hashrate1h: Double,
    @SerializedName("hashrate_24h") val hashrate24h: Double,
    @SerializedName("mined_24") val mined24h: Double
)
