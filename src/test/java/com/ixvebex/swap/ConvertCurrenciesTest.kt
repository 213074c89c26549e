/*
 * Checks ConvertCurrencies' fixed-point formatters: the Double and Float four-decimal versions and
 * the Double two-decimal version round to the nearest value at that place, then print it with no
 * grouping separator and no trailing zeros, keeping a minus sign.
 */
package com.ixvebex.swap

import com.ixvebex.swap.ConvertCurrencies.Companion.convertBalanceCurrencyDouble2decimals
import com.ixvebex.swap.ConvertCurrencies.Companion.convertBalanceCurrencyDouble4decimals
import com.ixvebex.swap.ConvertCurrencies.Companion.convertBalanceCurrencyFloat4decimals
import org.junit.Assert.assertEquals
import org.junit.Test

/** ConvertCurrencies' number formats (rates in the wallet rows, fee percent, history USD values). */
class ConvertCurrenciesTest {

    @Test
    fun fourDecimalsRoundWithoutGroupingOrTrailingZeros() {
        assertEquals("1234.5679", convertBalanceCurrencyDouble4decimals(1234.56789))
        assertEquals("0.5", convertBalanceCurrencyDouble4decimals(0.5))
        assertEquals("2", convertBalanceCurrencyDouble4decimals(2.0))
        assertEquals("-0.0123", convertBalanceCurrencyDouble4decimals(-0.012345))
        assertEquals("1.2346", convertBalanceCurrencyFloat4decimals(1.23456f))
        // 0.1f widened to Double is 0.10000000149…, which must still print as 0.1, so the float's
        // binary error is rounded away at four places.
        assertEquals("0.1", convertBalanceCurrencyFloat4decimals(0.1f))
    }

    @Test
    fun twoDecimalsRoundWithoutGrouping() {
        assertEquals("30000", convertBalanceCurrencyDouble2decimals(30000.0))
        assertEquals("1234.57", convertBalanceCurrencyDouble2decimals(1234.567))
        assertEquals("0.01", convertBalanceCurrencyDouble2decimals(0.011))
        // 27272.727 rounds to 27272.73, the EUR rate text that ExchangeTest expects.
        assertEquals("27272.73", convertBalanceCurrencyDouble2decimals(27272.727))
    }
}
