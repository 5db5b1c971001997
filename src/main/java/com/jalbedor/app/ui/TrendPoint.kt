/*
 * Holds one trend value for a given day within a named series, with a dashed flag.
 */
package com.jalbedor.app.ui

data class TrendPoint(val day: Int, val series: String, val value: Double, val dashed: Boolean)
