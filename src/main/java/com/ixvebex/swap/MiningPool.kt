/*
 * Holds a single pool address, and equality compares only that address.
 */
package com.ixvebex.swap

data class MiningPool(val poolAddress: String)
