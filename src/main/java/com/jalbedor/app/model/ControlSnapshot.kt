/*
 * Groups stage, broadcast, hourly and spend figures into one immutable value.
 */
package com.jalbedor.app.model

/**
 * Every field has a default, so ControlSnapshot() needs no arguments.
 */
data class ControlSnapshot(
    val raceStage: RaceStage? = null,
    val liveBroadcastState: String = "",
    val hourlyPoints: List<HourPoint> = emptyList(),
    val yesterdayHourly: List<HourPoint> = emptyList(),
    val yesterdaySpend: Double? = null,
    val yesterdayRevenue: Double? = null,
    val lastHourSpend: Double? = null
)
