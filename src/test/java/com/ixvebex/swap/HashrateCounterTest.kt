/*
 * Checks the HashrateCounter helpers, which turn a hashes-per-second figure into display text,
 * into a chart number with its unit name, and turn calculator input back into a plain digit
 * string. A value above 1000 is divided by 1000 once per step, and each step moves to the next
 * unit.
 */
package com.ixvebex.swap

import com.ixvebex.swap.HashrateCounter.Companion.convertHashToDouble
import com.ixvebex.swap.HashrateCounter.Companion.convertHashToFloat
import com.ixvebex.swap.HashrateCounter.Companion.convertHashrateToString
import com.ixvebex.swap.HashrateCounter.Companion.determHashName
import com.ixvebex.swap.HashrateCounter.Companion.hashToReal
import org.junit.Assert.assertEquals
import org.junit.Test

/** The hashrate conversions the mining screens show (pool, worker figures, charts, calculator). */
class HashrateCounterTest {

    @Test
    fun textScalesByThousandsAndNamesTheUnit() {
        assertEquals("999.5", convertHashrateToString(999.5f))
        assertEquals("1,000", convertHashrateToString(1000f))
        assertEquals("1.5 kH/s", convertHashrateToString(1500f))
        // 1234567 divided by 1000 twice is 1.234567, shown to two decimals with the second unit.
        // Neither 999.5 nor 1000 is above 1000, so both take no step and get no unit.
        assertEquals("1.23 MH/s", convertHashrateToString(1234567f))
        assertEquals("96 TH/s", convertHashrateToString(9.6e13f))
        assertEquals("1.5 EH/s", convertHashrateToString(1.5e18f))
        // 5e21 takes seven steps to reach 5, which is past EH/s, so the text is empty.
        // convertHashToFloat below still returns 5 for it.
        assertEquals("", convertHashrateToString(5e21f))
    }

    @Test
    fun chartNumberAndUnitAgreeWithTheText() {
        assertEquals(101f, convertHashToFloat(1.01e14f), 0f)
        assertEquals("TH/s", determHashName(1.01e14f))
        assertEquals("kH/s", determHashName(2500f))
        // no cap on steps for the number
        assertEquals(5f, convertHashToFloat(5e21f), 0f)
        // a value that scales to exactly 1000 reads back as 1000 (its text is "1,000")
        assertEquals(1000f, convertHashToFloat(1e6f), 0f)
    }

    @Test
    fun numberWithoutUnitReadsBackAtExactThousands() {
        assertEquals(1000.0, convertHashToDouble(1e6f), 0.0)
        assertEquals(1000.0, convertHashToDouble(1000f), 0.0)
        assertEquals(1.5, convertHashToDouble(1.5e6f), 0.0)
    }

    @Test
    fun calculatorInputGetsTheUnitsZeros() {
        // The unit's power of 1000 is written out as zeros: TH/s adds 12, GH/s adds 9 and PH/s
        // adds 15. MH/s yields an empty string in these expectations.
        assertEquals("5000000000000", hashToReal("5", "TH/s"))
        assertEquals("5000000000", hashToReal("5", "GH/s"))
        assertEquals("5000000000000000", hashToReal("5", "PH/s"))
        assertEquals("", hashToReal("5", "MH/s"))
    }
}
