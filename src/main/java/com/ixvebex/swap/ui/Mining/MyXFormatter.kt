/*
 * Turns chart x-axis values, which are Unix timestamps in seconds, into hour:minute labels in the
 * device's default time zone.
 */
package com.ixvebex.swap.ui.Mining

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.ValueFormatter
import java.text.SimpleDateFormat
import java.util.Date

class MyXFormatter : ValueFormatter() {

    override fun getAxisLabel(value: Float, axis: AxisBase?): String? {
        return convertUnixToDate(value.toLong())
    }

    // Axis values are Unix timestamps in seconds
    private fun convertUnixToDate(timestamp : Long) : String {

        val format = SimpleDateFormat("HH:mm")
        // For example, 3600 becomes 01:00 under UTC.
        return format.format(Date(timestamp * 1000L))

    }


}
