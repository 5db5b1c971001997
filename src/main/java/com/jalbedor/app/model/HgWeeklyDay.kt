package com.jalbedor.app.model

/**
 * 周时间轴上的一个"天"格子。
 */
data class HgWeeklyDay(
    val id: String,
    val weekIndex: Int,
    val weekLabel: String,
    val dayIndex: Int,
    val spend: Double,                   // 消耗
    val revenue: Double,                 // 收入
    val roi: Double,
    val hasValue: Boolean,
    val isFuture: Boolean,
    val isToday: Boolean,
    val isAverage: Boolean
)
