/*
 * Formats balances as UK-locale strings with no thousands grouping and no trailing zeros, capped
 * at four or two fraction digits; each call builds a new DecimalFormat.
 */
package com.ixvebex.swap

import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Locale

class ConvertCurrencies {

    companion object {
        fun convertBalanceCurrencyDouble4decimals(balanceValue: Double?): String {
            val fmt = NumberFormat.getNumberInstance(Locale.UK) as DecimalFormat
            // The pattern drops grouping and caps fractions at 2, and the setter below raises the
            // cap to 4, so 1234.56789 gives "1234.5679".
            fmt.applyPattern("###.##")
            fmt.minimumFractionDigits = 0
            fmt.maximumFractionDigits = 4
            return fmt.format(balanceValue)
        }

        fun convertBalanceCurrencyDouble2decimals(balanceValue: Double?): String {
            val fmt = NumberFormat.getNumberInstance(Locale.UK) as DecimalFormat
            fmt.applyPattern("###.##")
            // Keeps the pattern's two-digit cap, so 1234.56789 becomes "1234.57" and 5.0 becomes
            // "5".
            fmt.maximumFractionDigits = 2
            return fmt.format(balanceValue)
        }

        fun convertBalanceCurrencyFloat4decimals(balanceValue: Float?): String {
            val fmt = NumberFormat.getNumberInstance(Locale.UK) as DecimalFormat
            fmt.applyPattern("###.##")
            fmt.maximumFractionDigits = 4
            fmt.minimumFractionDigits = 0
            return fmt.format(balanceValue)
        }
    }
}
