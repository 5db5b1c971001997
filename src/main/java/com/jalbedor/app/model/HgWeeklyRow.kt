/*
 * Holds one week's table row with its totals already formatted as strings, and uses the week index
 * as its id.
 */
package com.jalbedor.app.model

data class HgWeeklyRow(
    val weekIndex: Int,
    val weekLabel: String,
    val range: String,
    val spend: String,                   // 总消耗
    val revenue: String,                 // 总收入
    val roi: String,
    val roiGood: Boolean,
    val days: String
) {
    // 以周序号作为稳定 key
    val id: Int get() = weekIndex
}
