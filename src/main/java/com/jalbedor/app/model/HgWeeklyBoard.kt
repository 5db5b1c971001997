/*
 * Holds one weekly summary table: day cells for the timeline, one row per week, and an optional
 * average row.
 */
package com.jalbedor.app.model

/**
 * 按周汇总的表格数据：时间轴上的天、各周行和平均行。
 */
data class HgWeeklyBoard(
    val days: List<HgWeeklyDay>,
    val rows: List<HgWeeklyRow>,
    val average: HgWeeklyRow?,          // 平均行，可为空
    val hasData: Boolean
) {
    companion object {
        /**
         * A shared board with no days, rows or average, and hasData false.
         */
        val empty = HgWeeklyBoard(emptyList(), emptyList(), null, false)
    }
}
