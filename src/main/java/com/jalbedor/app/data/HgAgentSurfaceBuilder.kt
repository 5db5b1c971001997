/*
 * Assembles the agent control panel model HgAgentSurface from loosely typed JSON, with build as
 * the only entry point. build first normalises its inputs: hourly spend points become a
 * date-sorted map of Day buckets, time-plan slots become Range values, and action records become a
 * list of objects. Each section builder below (slot cards, material clocks, gates, notes, weekly
 * board, chase cards, journal cards) reads those shared structures or the raw JSON and returns
 * display strings plus a few raw numbers. The object holds no state of its own. Results depend on
 * the inputs and on the Shanghai clock read through HgShanghai at call time, so today, yesterday
 * and the current slot move with the wall clock.
 */
package com.jalbedor.app.data

import com.jalbedor.app.design.HgFmt
import com.jalbedor.app.model.HgAgentSurface
import com.jalbedor.app.model.HgChaseCard
import com.jalbedor.app.model.HgClockRow
import com.jalbedor.app.model.HgIntervalCard
import com.jalbedor.app.model.HgJournalCard
import com.jalbedor.app.model.HgLabeledValue
import com.jalbedor.app.model.HgMaterialClockCard
import com.jalbedor.app.model.HgSlotCard
import com.jalbedor.app.model.HgWeeklyBoard
import com.jalbedor.app.model.HgWeeklyDay
import com.jalbedor.app.model.HgWeeklyRow
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.max
import org.json.JSONObject

/**
 * 控制面板展示态：由 Agent 的三份原始 JSON 组装。
 * - controlState: liveBroadcastState, atomicPlans and timeline (materialHourlySpend, weeklyTrend),
 *   as HgDeliveryParser reads them;
 * - strategyParameters: chase (toggles, chaseCombinations, chaseCombinationStates,
 *   manualSelectionConfiguredAt) and timePlan.slots, as HgAgentParameters writes them;
 * - controlActionRecords: [{id, recordedAt, toolName, kind, planId, reason, lifecycleStatus,
 *   blockedBy}].
 * Only an input that holds none of these gives HgAgentSurface.empty. Day and hour boundaries use
 * the Shanghai calendar.
 */
object HgAgentSurfaceBuilder {

    /** One time range of a day; end is exclusive, so 0–3 covers hours 0, 1 and 2. */
    private data class Range(val id: String, val start: Int, val end: Int, val peak: Boolean, val grab: Boolean) {
        /**
         * Zero-padded and shown exactly as stored, so start 9 and end 12 give "09–12", and an end
         * past midnight such as 26 shows as "…–26".
         */
        val label: String get() = "%02d–%02d".format(start, end)
        /**
         * Unlike the Day sums, end is not capped here; a range whose start is not below its end
         * covers no hour.
         */
        fun covers(hour: Int): Boolean = hour in start until end
    }

    /** Spend and revenue of one business day by hour; seen marks the hours that reported. */
    private class Day {
        /**
         * Each array is indexed by hour 0 to 23. days() adds every point of the same date and hour
         * into one cell, and seen separates a reported zero from an hour with no report.
         */
        val spend = DoubleArray(24)
        val revenue = DoubleArray(24)
        val seen = BooleanArray(24)
        /**
         * End is capped at 24 so a range such as 20–26 sums hours 20 to 23 only; a range with no
         * hours sums to 0.0.
         */
        fun spendIn(range: Range): Double = (range.start until range.end.coerceAtMost(24)).sumOf { spend[it] }
        fun revenueIn(range: Range): Double = (range.start until range.end.coerceAtMost(24)).sumOf { revenue[it] }
        /**
         * True as soon as one hour in the range reported, so a partly reported slot counts as
         * reported and its silent hours add 0.
         */
        fun seenIn(range: Range): Boolean = (range.start until range.end.coerceAtMost(24)).any { seen[it] }
    }

    /**
     * Reads the current Shanghai time once for the hour and weekday and once more for the day key,
     * then builds every section from the same parsed days and slots.
     */
    fun build(controlState: Any?, strategyParameters: Any?, controlActionRecords: Any?): HgAgentSurface {
        // When Jsons.obj gives null, an empty JSONObject stands in, so every later lookup finds
        // nothing instead of needing a null check.
        val control = Jsons.obj(controlState) ?: JSONObject()
        val parameters = Jsons.obj(strategyParameters) ?: JSONObject()
        val chase = parameters.optJSONObject("chase") ?: JSONObject()
        val records = Jsons.objects(Jsons.arr(controlActionRecords))
        // Keys of parameters other than chase and timePlan do not count: parameters holding only
        // unrelated keys, with no control state and no records, still return the empty surface.
        if (control.length() == 0 && chase.length() == 0 && !parameters.has("timePlan") && records.isEmpty()) {
            return HgAgentSurface.empty
        }
        // A missing timeline gives an empty object, so days is an empty map and weekly gets null.
        val timeline = control.optJSONObject("timeline") ?: JSONObject()
        val days = days(timeline.opt("materialHourlySpend"))
        // Slots keep their JSON order. A slot without an id is named by its hours, so start 10 and
        // end 14 give "10-14"; peak and grabVolume count only when Jsons.bool returns true.
        val slots = Jsons.objects(parameters.optJSONObject("timePlan")?.opt("slots")).map { slot ->
            val start = Jsons.int(slot.opt("startHour"))
            val end = Jsons.int(slot.opt("endHour"))
            Range(
                Jsons.str(slot.opt("id")).ifEmpty { "$start-$end" }, start, end,
                Jsons.bool(slot.opt("peak")) == true, Jsons.bool(slot.opt("grabVolume")) == true,
            )
        }
        val now = HgShanghai.now()
        val today = HgShanghai.dayString()
        // Overlapping slots are resolved by plan order: the first slot covering the current hour
        // wins, and none matches when no slot covers it.
        val current = slots.firstOrNull { it.covers(now.hour) }
        val liveState = Jsons.str(control.opt("liveBroadcastState"))
        // Null when no point was reported today, which selects the empty headline instead of
        // showing ¥0.
        val todaySpend = days[today]?.spend?.sum()
        // Scans down from hour 23 to the last reporting hour; the footnote adds one, so a last
        // report at hour 14 reads "小时数据截至 15:00".
        val latestHour = days[today]?.let { day -> (23 downTo 0).firstOrNull { day.seen[it] } }

        return HgAgentSurface(
            headline = todaySpend?.let {
                "今日消耗 ${money(it)} · ROI ${roiText(it, days.getValue(today).revenue.sum())}"
            } ?: HgAgentSurface.empty.headline,
            weekday = "周" + "一二三四五六日"[now.dayOfWeek.value - 1],
            currentSlot = current?.let { "${it.label} ${slotKind(it)}" }.orEmpty(),
            liveTitle = when (liveState) {
                "" -> ""
                "LIVING" -> "直播中"
                "OFFLINE" -> "未开播待命"
                else -> liveState
            },
            liveBody = when (liveState) {
                "LIVING" -> "直播已开播，控投按时段推进"
                "OFFLINE" -> "直播未开播，控投待播待机，开播后恢复"
                else -> ""
            },
            liveTone = when (liveState) {
                "" -> ""
                "LIVING" -> "success"
                "OFFLINE" -> "warning"
                else -> "neutral"
            },
            footnote = listOfNotNull(
                latestHour?.let { "小时数据截至 %02d:00".format(it + 1) },
                records.size.takeIf { it > 0 }?.let { "控制动作 $it 条" },
            ).joinToString(" · "),
            slots = slots.map { slotCard(it, days, today, it == current) },
            clocks = days.keys.sortedDescending().take(7).map { date ->
                val day = days.getValue(date)
                // Each row lists only the hours that reported, so a day with data at hours 9 and
                // 10 has two cells.
                HgClockRow(
                    id = dayLabel(date, today),
                    cells = (0..23).filter { day.seen[it] }.map { hour ->
                        HgLabeledValue(
                            "$date-$hour", "%02d:00".format(hour),
                            money(day.spend[hour]), "ROI " + roiText(day.spend[hour], day.revenue[hour]),
                        )
                    },
                )
            },
            materials = materials(chase, slots),
            gates = gates(control, parameters, chase, records, days, slots, liveState),
            notes = notes(control, records),
            weekly = weekly(timeline.opt("weeklyTrend"), today),
            combinations = combinations(chase),
            journals = records.mapIndexed { index, record -> journal(index, record, days) },
            intervals = days.keys.sorted().takeLast(2).flatMap { date ->
                val day = days.getValue(date)
                // Without a time plan the intervals are the runs of consecutive reporting hours.
                slots.ifEmpty { runs(day) }.filter { day.seenIn(it) }.map { range ->
                    val spend = day.spendIn(range)
                    // With zero spend the ROI text is "—", roiValue is 0.0 and hasRoi is false, so
                    // callers never divide by zero.
                    val revenue = day.revenueIn(range)
                    HgIntervalCard(
                        id = "$date-${range.id}",
                        date = dayLabel(date, today),
                        range = range.label,
                        label = if (slots.isEmpty()) "连续投放" else slotKind(range),
                        spend = money(spend),
                        roi = roiText(spend, revenue),
                        manual = slots.isNotEmpty(),
                        spendValue = spend,
                        roiValue = if (spend > 0) revenue / spend else 0.0,
                        hasRoi = spend > 0,
                    )
                }
            },
        )
    }

    /**
     * Null maps to "—" instead of ¥0, which keeps missing data apart from a real zero.
     */
    private fun money(value: Double?): String = value?.let { "¥" + HgFmt.moneyCompact(it) } ?: "—"

    /**
     * Any spend that is not positive yields "—", so spend 0 with revenue 50 shows "—" rather than
     * an infinite ROI.
     */
    private fun roiText(spend: Double, revenue: Double): String = if (spend > 0) HgFmt.roi(revenue / spend) else "—"

    /**
     * A peak slot that also grabs volume reads "高峰 · 抢量"; a slot with neither flag reads "平峰".
     */
    private fun slotKind(range: Range): String = (if (range.peak) "高峰" else "平峰") + if (range.grab) " · 抢量" else ""

    /** 今日 / 昨日, else MM/dd. */
    private fun dayLabel(date: String, today: String): String = when (date) {
        // Both keys are Shanghai day strings, so comparison is plain string equality.
        today -> "今日"
        HgShanghai.daysAgo(1) -> "昨日"
        else -> date.drop(5).replace('-', '/')
    }

    /**
     * Unknown strategies, including an empty one, pass through unchanged.
     */
    private fun chaseLabel(strategy: String): String = when (strategy) {
        "viral_scale" -> "素材放量"
        "race_test" -> "素材测试"
        "pace_fill" -> "消耗追赶"
        else -> strategy
    }

    /** Points of materialHourlySpend summed per business day and hour, as HgDeliveryParser does. */
    private fun days(value: Any?): Map<String, Day> {
        // A sorted map keeps dates in ascending string order no matter how the points arrive.
        val result = sortedMapOf<String, Day>()
        for (point in Jsons.objects(value)) {
            // take(10) strips any time part; shorter strings are rejected just below.
            val date = Jsons.str(point.opt("businessDate")).take(10)
            val hour = Jsons.int(point.opt("hour"))
            // Points with a malformed date or an hour outside 0–23 are dropped, not clamped.
            if (date.length < 10 || hour !in 0..23) continue
            val day = result.getOrPut(date) { Day() }
            // Repeated points for one date and hour add up, so spends of 30 and 20 give 50; a
            // missing spend or revenue adds 0 but still marks the hour as seen.
            day.spend[hour] += Jsons.dbl(point.opt("spend")) ?: 0.0
            day.revenue[hour] += Jsons.dbl(point.opt("revenue")) ?: 0.0
            day.seen[hour] = true
        }
        return result
    }

    /**
     * Splits a day into runs of consecutive reporting hours. The loop goes to 24 so a run reaching
     * hour 23 is closed: hours 9, 10, 11 and 14 give 9-12 and 14-15.
     */
    private fun runs(day: Day): List<Range> {
        val result = mutableListOf<Range>()
        var start = -1
        for (hour in 0..24) {
            val seen = hour < 24 && day.seen[hour]
            if (seen && start < 0) start = hour
            if (!seen && start >= 0) {
                result.add(Range("$start-$hour", start, hour, false, false))
                start = -1
            }
        }
        return result
    }

    private fun slotCard(range: Range, days: Map<String, Day>, today: String, current: Boolean): HgSlotCard {
        // Null, shown as "—", when today has no report inside the slot.
        val todaySpend = days[today]?.takeIf { it.seenIn(range) }?.spendIn(range)
        // Compares against the same calendar day one week earlier, looked up by its day string.
        val lastWeek = days[HgShanghai.daysAgo(7)]?.takeIf { it.seenIn(range) }?.spendIn(range)
        // Every earlier day with a report in the slot is averaged, the day one week back included;
        // string comparison of the date keys decides what counts as earlier.
        val past = days.filterKeys { it < today }.values.filter { it.seenIn(range) }.map { it.spendIn(range) }
        // Pace needs both values and a positive average: today 300 against an average of 600 gives
        // percent(0.5).
        val average = past.takeIf { it.isNotEmpty() }?.average()
        return HgSlotCard(
            id = range.id,
            badge = "${range.label} ${slotKind(range)}",
            pace = if (todaySpend != null && average != null && average > 0) "进度 " + HgFmt.percent(todaySpend / average) else "",
            current = current,
            planned = "${range.end - range.start} 小时",
            today = money(todaySpend),
            lastWeek = money(lastWeek),
            average = money(average),
            averageCaption = if (past.isEmpty()) "" else "近 ${past.size} 日",
        )
    }

    /** The chase materials of each combination, on the clock of the manual selection. */
    private fun materials(chase: JSONObject, slots: List<Range>): List<HgMaterialClockCard> {
        // When the time cannot be parsed, the day, hour and slot of every card stay blank while
        // the cards themselves are still built.
        val configuredAt = Jsons.str(chase.opt("manualSelectionConfiguredAt"))
        val instant = HgFmt.parse(configuredAt)
        val hour = instant?.atZone(HgShanghai.zone)?.hour
        // Without a chaseCombinations object there are no cards, whatever configuredAt holds.
        val combinations = chase.optJSONObject("chaseCombinations") ?: return emptyList()
        return combinations.keys().asSequence().toList().flatMap { key ->
            val combination = combinations.optJSONObject(key) ?: JSONObject()
            Jsons.ids(combination.opt("manualMaterialIds")).map { id ->
                HgMaterialClockCard(
                    id = "$key-$id",
                    title = "素材 $id",
                    tag = chaseLabel(Jsons.str(combination.opt("strategy"))),
                    day = if (instant == null) "" else HgFmt.shanghaiDate(configuredAt),
                    hour = if (instant == null) "" else HgFmt.shanghaiTime(configuredAt),
                    slot = hour?.let { h -> slots.firstOrNull { it.covers(h) }?.label }.orEmpty(),
                )
            }
        }
    }

    private fun gates(
        control: JSONObject,
        parameters: JSONObject,
        chase: JSONObject,
        records: List<JSONObject>,
        days: Map<String, Day>,
        slots: List<Range>,
        liveState: String,
    ): List<HgLabeledValue> {
        // A missing or non-boolean toggle gives null, and listOfNotNull then leaves that gate out.
        fun flag(id: String, label: String, key: String) =
            Jsons.bool(chase.opt(key))?.let { HgLabeledValue(id, label, if (it) "开启" else "关闭") }
        // A record counts as blocked when blockedBy holds any non-empty text.
        val blocked = records.count { Jsons.str(it.opt("blockedBy")).isNotEmpty() }
        return listOfNotNull(
            HgLabeledValue("data", "数据", if (days.isEmpty() && control.optJSONObject("timeline") == null) "缺失" else "已写入"),
            liveState.takeIf { it.isNotEmpty() }?.let { HgLabeledValue("live", "直播", if (it == "LIVING") "开播" else "未开播", it) },
            flag("race", "素材测试", "raceEnabled"),
            flag("viral", "素材放量", "viralScaleEnabled"),
            flag("pace", "消耗追赶", "paceFillEnabled"),
            HgLabeledValue("timePlan", "分时", if (slots.isEmpty()) "关闭" else "开启 ${slots.size} 段").takeIf { parameters.has("timePlan") },
            HgLabeledValue("guard", "护栏", if (blocked > 0) "拦截 $blocked" else "放行").takeIf { records.isNotEmpty() },
        )
    }

    /** One line per atomic plan (chase plans with their stage, others by id and state) and per blocked action. */
    private fun notes(control: JSONObject, records: List<JSONObject>): List<HgLabeledValue> {
        // Missing or non-object atomicPlans gives an empty object and so no plan notes.
        val plans = Jsons.obj(control.opt("atomicPlans")) ?: JSONObject()
        val planNotes = plans.keys().asSequence().toList().mapNotNull { key ->
            val plan = plans.optJSONObject(key) ?: return@mapNotNull null
            val kind = Jsons.str(plan.opt("kind"))
            // A plan without kind is rendered by HgIdStateNoteLine, any other by HgPlanNoteLine;
            // only kind "chase" gets the 追投计划 label.
            val line = if (kind.isEmpty()) HgIdStateNoteLine(plan) else HgPlanNoteLine(plan)
            HgLabeledValue(key, if (kind == "chase") "追投计划" else "计划", line.toString())
        }
        // Ids count blocked records only, so the first blocked record is blocked-0 whatever its
        // position among all records.
        val blockedNotes = records.filter { Jsons.str(it.opt("blockedBy")).isNotEmpty() }.mapIndexed { index, record ->
            HgLabeledValue("blocked-$index", "拦截", HgBlockedNoteLine(record).toString())
        }
        return planNotes + blockedNotes
    }

    /** weeklyTrend.weeks[].days[] as a board, newest week first, with a per-weekday average. */
    private fun weekly(value: Any?, today: String): HgWeeklyBoard {
        val weeks = Jsons.objects(Jsons.obj(value)?.opt("weeks"))
        val todayDate = LocalDate.parse(today)
        val days = mutableListOf<HgWeeklyDay>()
        val rows = mutableListOf<HgWeeklyRow>()
        weeks.forEachIndexed { position, week ->
            val entries = Jsons.objects(week.opt("days"))
            // A date that does not parse becomes null instead of aborting the whole board.
            val dates = entries.map { runCatching { LocalDate.parse(Jsons.str(it.opt("date"))) }.getOrNull() }
            val first = dates.firstOrNull { it != null }
            // Week age is whole weeks between the first parsable date and today: a first date 9
            // days back gives 9 floorDiv 7 = 1, "上周", and 6 days back gives 0, "本周". With no
            // parsable date the list position is used.
            val weekIndex = first?.let { ChronoUnit.DAYS.between(it, todayDate).floorDiv(7L).toInt() } ?: position
            val weekLabel = when {
                first == null -> "第 ${position + 1} 周"
                weekIndex == 0 -> "本周"
                weekIndex == 1 -> "上周"
                else -> "$weekIndex 周前"
            }
            val weekDays = entries.mapIndexed { index, entry ->
                val date = Jsons.str(entry.opt("date"))
                val spend = Jsons.dbl(entry.opt("spend")) ?: 0.0
                val revenue = Jsons.dbl(entry.opt("revenue")) ?: 0.0
                HgWeeklyDay(
                    id = date.ifEmpty { "$weekIndex-$index" },
                    weekIndex = weekIndex,
                    weekLabel = weekLabel,
                    dayIndex = dates[index]?.dayOfWeek?.value?.minus(1) ?: index,
                    spend = spend,
                    revenue = revenue,
                    roi = if (spend > 0) revenue / spend else 0.0,
                    hasValue = Jsons.bool(entry.opt("hasSpend")) == true,
                    isFuture = date > today,
                    isToday = date == today,
                    isAverage = false,
                )
            }
            days += weekDays
            // Weekly totals and the day count use only valued days.
            val valued = weekDays.filter { it.hasValue }
            rows += HgWeeklyRow(
                weekIndex = weekIndex,
                weekLabel = weekLabel,
                range = listOfNotNull(first, dates.lastOrNull { it != null })
                    .joinToString("–") { "%02d/%02d".format(it.monthValue, it.dayOfMonth) },
                spend = money(valued.sumOf { it.spend }),
                revenue = money(valued.sumOf { it.revenue }),
                roi = roiText(valued.sumOf { it.spend }, valued.sumOf { it.revenue }),
                roiGood = false,
                days = "${valued.size} 天",
            )
        }
        // Totals over valued days of every week; they feed both the grading and the average row.
        val valued = days.filter { it.hasValue }
        val spend = valued.sumOf { it.spend }
        val revenue = valued.sumOf { it.revenue }
        // A week is good when its ROI reaches the ROI of all weeks together.
        val overall = if (spend > 0) revenue / spend else 0.0
        val graded = rows.map { row ->
            val own = valued.filter { it.weekIndex == row.weekIndex }
            val ownSpend = own.sumOf { it.spend }
            // With weeks at spend 100 and revenue 300 and at spend 100 and revenue 100, overall is
            // 2.0, so the first week (3.0) is good and the second (1.0) is not; a week with no
            // spend is never good.
            row.copy(roiGood = ownSpend > 0 && own.sumOf { it.revenue } / ownSpend >= overall)
        }.sortedWith(HgWeeklyRowComparator())
        // Built only with at least two weeks. Each weekday averages over the valued days that
        // share it, so Mondays of 100 and 200 give 150; the divisor is the count of such days, not
        // the number of weeks.
        val averageDays = if (graded.size < 2) emptyList() else valued.groupBy { it.dayIndex }.map { (dayIndex, same) ->
            val daySpend = same.sumOf { it.spend } / same.size
            val dayRevenue = same.sumOf { it.revenue } / same.size
            HgWeeklyDay(
                "average-$dayIndex", -1, "周均", dayIndex, daySpend, dayRevenue,
                if (daySpend > 0) dayRevenue / daySpend else 0.0,
                hasValue = true, isFuture = false, isToday = false, isAverage = true,
            )
        }.sortedBy { it.dayIndex }
        // Spend and revenue are divided by the number of weeks while ROI uses the raw totals; 10
        // valued days over 3 weeks read "3.3 天".
        val average = if (graded.size < 2) null else HgWeeklyRow(
            weekIndex = -1,
            weekLabel = "周均",
            range = "${graded.size} 周",
            spend = money(spend / graded.size),
            revenue = money(revenue / graded.size),
            roi = roiText(spend, revenue),
            roiGood = true,
            days = "%.1f 天".format(valued.size.toDouble() / graded.size),
        )
        // hasData is true only when at least one day has hasSpend, whatever rows exist.
        return HgWeeklyBoard(days + averageDays, graded, average, valued.isNotEmpty())
    }

    /** One card per chase combination, joined with its state by key. */
    private fun combinations(chase: JSONObject): List<HgChaseCard> {
        val combinations = chase.optJSONObject("chaseCombinations") ?: JSONObject()
        val states = chase.optJSONObject("chaseCombinationStates") ?: JSONObject()
        // Union of both key sets, combination keys first, so a state without a combination still
        // gets a card.
        val keys = (combinations.keys().asSequence() + states.keys().asSequence()).distinct().toList()
        return keys.map { key ->
            val combination = combinations.optJSONObject(key) ?: JSONObject()
            val state = states.optJSONObject(key) ?: JSONObject()
            // opt returns null for a missing key, so the state's baseLimit wins and the
            // combination's is the fallback.
            val base = Jsons.int(state.opt("baseLimit") ?: combination.opt("baseLimit"))
            // Without an effectiveLimit in the state the effective quota equals the base, which
            // also keeps reward and penalty at zero.
            val effective = if (state.has("effectiveLimit")) Jsons.int(state.opt("effectiveLimit")) else base
            val active = Jsons.ids(state.opt("activePlanIds")).size
            // Takes the larger of the stored count and the id list length, so either source alone
            // is enough.
            val eliminated = max(Jsons.int(state.opt("eliminatedCount")), Jsons.ids(state.opt("eliminatedPlanIds")).size)
            val succeeded = max(Jsons.int(state.opt("succeededCount")), Jsons.ids(state.opt("succeededPlanIds")).size)
            // Created is derived as active plus decided plans; no stored created count is read.
            val decided = eliminated + succeeded
            val status = Jsons.str(state.opt("status"))
            // The combination's mode wins; the state's mode is used only when the combination has
            // none.
            val mode = Jsons.str(combination.opt("mode")).ifEmpty { Jsons.str(state.opt("mode")) }
            val materialCount = Jsons.ids(combination.opt("manualMaterialIds"))
                .ifEmpty { Jsons.ids(state.opt("baseMaterialIds")) }.size
            // The quota is exhausted when the effective limit has fallen to zero; reset_quota restores it.
            val disqualified = state.has("effectiveLimit") && effective <= 0
            HgChaseCard(
                id = key,
                title = chaseLabel(Jsons.str(combination.opt("strategy")).ifEmpty { Jsons.str(state.opt("strategy")) }),
                tag = if (mode == "manual") "手动选材" else mode,
                enabled = Jsons.bool(combination.opt("enabled")) ?: true,
                statusLabel = when (status) {
                    "active" -> "运行中"
                    "" -> "待启动"
                    else -> status
                },
                status = status,
                disqualified = disqualified,
                hint = "$materialCount 个素材" + if (disqualified) " · 配额已耗尽" else "",
                baseLimit = "$base",
                effective = "$effective",
                active = "$active",
                created = "${active + decided}",
                yesterday = "—",
                eliminated = "$eliminated",
                succeeded = "$succeeded",
                winRate = if (decided > 0) HgFmt.percent(succeeded.toDouble() / decided) else "—",
                reward = "${max(effective - base, 0)}",
                penalty = "${max(base - effective, 0)}",
                spend = "—",
                roi = "—",
                summaryActive = active,
                summaryCreated = active + decided,
                summaryQuota = effective,
                summaryEliminated = eliminated,
                summarySucceeded = succeeded,
                summaryReward = max(effective - base, 0),
                summaryPenalty = max(base - effective, 0),
            )
        }
    }

    /** A control action record, with the spend of the hour it was recorded in. */
    private fun journal(index: Int, record: JSONObject, days: Map<String, Day>): HgJournalCard {
        // When recordedAt is missing or unparsable, instant is null, so the day lookup fails, all
        // hour figures read "—" and the hour label stays blank.
        val at = Jsons.date(record.opt("recordedAt"))
        val instant = HgFmt.parse(at)?.atZone(HgShanghai.zone)
        val day = instant?.let { days[HgShanghai.dayString(it)] }
        val hour = instant?.hour ?: 0
        // Hour figures appear only when that Shanghai hour reported; an unreported hour shows "—"
        // rather than ¥0.
        val spend = day?.takeIf { it.seen[hour] }?.spend?.get(hour)
        val revenue = day?.takeIf { it.seen[hour] }?.revenue?.get(hour)
        val kind = Jsons.str(record.opt("kind"))
        val tool = Jsons.str(record.opt("toolName"))
        // Both are matched on kind or a toolName substring, so one record can be live and chase at
        // once; control is set only when it is neither.
        val live = kind == "live" || tool.contains("live")
        val chase = kind == "chase" || tool.contains("chase")
        val hourLabel = if (instant == null) "" else "%02d 时".format(hour)
        return HgJournalCard(
            id = Jsons.str(record.opt("id")).ifEmpty { "record-$index" },
            kind = tool.ifEmpty { kind },
            status = Jsons.str(record.opt("lifecycleStatus")).ifEmpty { "executed" },
            live = live,
            chase = chase,
            control = !live && !chase,
            whenText = if (instant == null) "" else HgFmt.shanghaiStamp(at),
            duration = "",
            reason = Jsons.str(record.opt("reason")),
            spendLabel = "${hourLabel}消耗",
            spend = money(spend),
            gmvLabel = "${hourLabel}成交",
            gmv = money(revenue),
            roiLabel = "${hourLabel}ROI",
            roi = if (spend != null && revenue != null) roiText(spend, revenue) else "—",
            before = "",
            after = "",
            endReason = Jsons.str(record.opt("blockedBy")),
        )
    }
}
