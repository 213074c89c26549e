/*
 * Singleton string handler whose invoke ignores its argument and does nothing.
 */
package com.ixvebex.swap.Api

internal object GetTotalIncomeIgnore: (String) -> Unit {
    override fun invoke(p1: String) {
    }
}
