package com.jalbedor.app.model

/**
 * 一个时间点的投流消耗与成交数据。
 */
data class HourPoint(
    val hour: Int,
    val spend: Double,        // 消耗
    val gmv: Double,          // 成交金额
    val baseSpend: Double = 0.0,
    val baseGmv: Double = 0.0,
    val hasData: Boolean = true    // false = 该点无有效数据
)
