/*
 * Day-level helpers pinned to the Asia/Shanghai zone. Dates are formatted as yyyy-MM-dd, so they
 * compare directly with date strings in the payloads.
 */
package com.jalbedor.app.data

import com.jalbedor.app.design.HgFmt
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** 北京时间日粒度工具，日期判定只用北京日历日。*/
object HgShanghai {
    val zone: ZoneId = ZoneId.of("Asia/Shanghai")
    private val dayFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    fun now(): ZonedDateTime = ZonedDateTime.now(zone)
    fun dayString(date: ZonedDateTime = now()): String = date.format(dayFormat)
    fun daysAgo(days: Long): String = now().minusDays(days).format(dayFormat)
    fun parse(iso: String?): Instant? = HgFmt.parse(iso)

    /** 判定是否落在北京日历“今天”。*/
    fun isToday(iso: String?): Boolean {
        val instant = parse(iso) ?: return false
        // The instant is converted to Beijing time before its calendar date is compared.
        val local = instant.atZone(zone).toLocalDate()
        return local == now().toLocalDate()
    }
}
