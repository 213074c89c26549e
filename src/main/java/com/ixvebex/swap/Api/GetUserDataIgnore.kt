/*
 * Singleton string handler whose invoke ignores its argument and does nothing.
 */
package com.ixvebex.swap.Api

internal object GetUserDataIgnore: (String)-> Unit {
    override fun invoke(p1: String) {
    }
}
