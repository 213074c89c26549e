/*
 * Plain pair of floats, timeX for the x axis and hashY for y.
 */
package com.ixvebex.swap

data class ChartObject (
    val timeX: Float,
    val hashY: Float
)
