/*
 * Turns numbers, money amounts, ratios and ISO-8601 strings into display text, using Locale.CHINA
 * or Locale.US for numbers and Asia/Shanghai for times. Every timestamp helper calls parse first
 * and substitutes its own placeholder when parse returns null. Time formatters are shared fields,
 * while NumberFormat objects are created on each call.
 */
package com.jalbedor.app.design

import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

object HgFmt {
    /**
     * All three time formatters use this zone, so their output does not depend on the device time
     * zone.
     */
    private val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")

    // —— 通用数字 ——

    /** 千分位，按 digits 定固定小数位（默认 0） */
    fun money(value: Double, digits: Int = 0): String {
        // Equal minimum and maximum fraction digits fix the number of decimals. With the default
        // half-even rounding, money(1234.5) gives 1,234 and money(1234.5, 2) gives 1,234.50.
        val f = NumberFormat.getNumberInstance(Locale.CHINA)
        f.maximumFractionDigits = digits
        f.minimumFractionDigits = digits
        f.isGroupingUsed = true
        return f.format(value)
    }

    /** 大金额缩写：万 / 亿 */
    fun moneyCompact(value: Double): String {
        // Thresholds test the absolute value but divide the signed one, so -250000000 gives -2.50
        // 亿 and 123456 gives 12.3 万.
        val a = kotlin.math.abs(value)
        return when {
            a >= 1e8 -> String.format(Locale.US, "%.2f 亿", value / 1e8)
            a >= 1e4 -> String.format(Locale.US, "%.1f 万", value / 1e4)
            else -> money(value)
        }
    }

    /** 金额（¥，有小数才显示，至多 2 位） */
    fun cny(value: Double): String {
        // Any fractional part forces two decimals, so 12.0 prints with none and 12.5 prints with
        // two.
        val hasFrac = (value % 1.0) != 0.0
        val f = NumberFormat.getCurrencyInstance(Locale.CHINA)
        f.minimumFractionDigits = if (hasFrac) 2 else 0
        f.maximumFractionDigits = 2
        return f.format(value)
    }

    /** 金额 → ¥x.xx；空值或非有限数给 "—" */
    fun yuan2(value: Double?): String {
        if (value == null || value.isInfinite() || value.isNaN()) return "—"
        return String.format(Locale.US, "¥%.2f", value)
    }

    /** ROI 倍数（2 位小数） */
    fun roi(value: Double): String = String.format(Locale.US, "%.2f", value)

    /** 百分比（value 为比例，digits 位小数） */
    fun percent(value: Double, digits: Int = 0): String =
        String.format(Locale.US, "%." + digits + "f%%", value * 100)

    /** ISO8601 → `MM/dd HH:mm`（Asia/Shanghai） */
    fun shanghaiStamp(iso: String?): String {
        val d = parse(iso) ?: return "刚刚"
        return STAMP.format(d)
    }

    private val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("MM/dd HH:mm").withZone(SHANGHAI)
    private val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm").withZone(SHANGHAI)
    private val DAY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(SHANGHAI)

    /** ISO8601 → `HH:mm`（上海时区）；无法解析时给出中文提示 */
    fun shanghaiTime(iso: String?): String {
        val d = parse(iso) ?: return "未调度"
        return CLOCK.format(d)
    }

    /** ISO8601 → `yyyy-MM-dd`（上海时区） */
    fun shanghaiDate(iso: String?): String {
        val d = parse(iso) ?: return ""
        return DAY.format(d)
    }

    /** 相对时间（秒→天 → 中文，超 7 天给绝对时间） */
    fun relative(iso: String?): String {
        val d = parse(iso) ?: return if (iso.isNullOrEmpty()) "—" else iso
        // A future timestamp gives a negative delta and lands in the first branch.
        val delta = (System.currentTimeMillis() - d.toEpochMilli()) / 1000
        return when {
            delta < 60 -> "刚刚"
            // Integer division floors, so 125 seconds reads as 2 minutes.
            delta < 3600 -> "${delta / 60} 分钟前"
            delta < 86400 -> "${delta / 3600} 小时前"
            // From 604800 seconds (seven days) onward, the absolute Shanghai stamp is shown.
            delta < 604800 -> "${delta / 86400} 天前"
            else -> STAMP.format(d)
        }
    }

    fun parse(iso: String?): Instant? {
        // Input starting with 0001- is treated as absent, the same as blank input.
        if (iso.isNullOrBlank() || iso.startsWith("0001-")) return null
        // Only the fallback uses s; the first attempt parses iso untrimmed.
        val s = iso.trim().removeSuffix("Z") // 供小数秒兜底复用
        return try {
            // Instant.parse 要求显式时区；无 Z 且无偏移（+ 或时间部分的 -）时补 Z（视作 UTC）再解析
            val withZ = if (iso.endsWith("Z") || iso.contains('+') || iso.substringAfter('T', "").contains('-')) iso else "${iso}Z"
            Instant.parse(withZ)
        } catch (_: Exception) {
            // 解析失败时去掉小数秒再试
            try {
                // The retry cuts s at the first dot, dropping the fractional seconds and
                // everything after them, then reads the rest as UTC.
                Instant.parse(s.substringBefore('.') + "Z")
            } catch (_: Exception) {
                null
            }
        }
    }
}
