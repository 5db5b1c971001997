package com.jalbedor.app.model

/**
 * 单个时段的卡片数据。
 */
data class HgSlotCard(
    val id: String,
    val badge: String,
    val pace: String,
    val current: Boolean,         // 是否当前时段
    val planned: String,          // 计划消耗
    val today: String,            // 今日消耗
    val lastWeek: String,         // 上周消耗
    val average: String,          // 平均消耗
    val averageCaption: String
)
