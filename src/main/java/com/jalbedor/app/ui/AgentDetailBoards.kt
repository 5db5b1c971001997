/*
 * Compose sections of an agent's detail page. The headline, pace and loop sections read an Agent
 * directly, while the trend, chase, control, timeline and journal boards draw parts of the display
 * model built by HgAgentSurfaceBuilder. BoardStat and yuanOrDash give every board the same stat
 * cell and money text, and trendPoints turns the weekly days into chart points for
 * WeeklyTrendBoard. Local UI choices (trend metric, cumulative view, expanded chase cards,
 * selected clock) live in remember state inside each board, and only resetting a chase quota goes
 * back to the caller.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgButtonKind
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgFmt
import com.jalbedor.app.design.HgInfoRow
import com.jalbedor.app.design.HgPill
import com.jalbedor.app.design.HgProgress
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.design.loopStageLabel
import com.jalbedor.app.design.roiTone
import com.jalbedor.app.design.spendProgress
import com.jalbedor.app.design.toneColor
import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.HgAgentSurface
import com.jalbedor.app.model.HgChaseCard
import com.jalbedor.app.model.HgIntervalCard
import com.jalbedor.app.model.HgJournalCard
import com.jalbedor.app.model.HgWeeklyBoard
import com.jalbedor.app.model.HgWeeklyDay
import com.jalbedor.app.model.HgWeeklyRow

/** Trailing top-bar link that opens this agent's edit cover. */
@Composable
internal fun AgentTopBarActions(agent: Agent, onEdit: (String) -> Unit) {
    // Passes only the agent id to onEdit.
    HgLink("修改参数") { onEdit(agent.id) }
}

/**
 * A RowScope extension so weight(1f) gives every stat an equal share of its row. The neutral tone
 * keeps primary text color, other tones use toneColor, and an empty note adds no line.
 */
@Composable
private fun RowScope.BoardStat(title: String, value: String, tone: HgTone = HgTone.neutral, note: String = "") {
    Column(Modifier.weight(1f).padding(end = 8.dp)) {
        Text(title, color = Hg.color.textTertiary, fontSize = 11.sp)
        Text(
            value,
            color = if (tone == HgTone.neutral) Hg.color.textPrimary else toneColor(tone),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
        if (note.isNotEmpty()) Text(note, color = Hg.color.textTertiary, fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * Same format as the builder's money: null reads "—", anything else is ¥ plus the compact amount.
 */
private fun yuanOrDash(value: Double?): String = value?.let { "¥" + HgFmt.moneyCompact(it) } ?: "—"

/** Today's spend, revenue and ROI of the agent; figures not observed today show as "—". */
@Composable
internal fun HeadlineMetrics(agent: Agent) {
    // When metricsAreToday is false every figure shows "—" and the bar shows 0, so figures from
    // another day never appear under 今日.
    val today = agent.metricsAreToday
    HgCard {
        Row {
            // The daily budget note shows regardless of whether the metrics are today's.
            BoardStat("今日消耗", if (today) yuanOrDash(agent.budgetSpent) else "—", note = "日预算 ¥" + HgFmt.moneyCompact(agent.budgetLimit))
            BoardStat("今日成交", if (today) yuanOrDash(agent.revenue) else "—")
            BoardStat(
                "实际 ROI",
                if (today) agent.actualRoi?.let(HgFmt::roi) ?: "—" else "—",
                if (today) agent.roiTone else HgTone.neutral,
                note = "目标 " + HgFmt.roi(agent.targetRoi) + " · 保本 " + HgFmt.roi(agent.breakEvenRoi),
            )
        }
        Spacer(Modifier.height(12.dp))
        HgProgress(
            if (today) agent.spendProgress else 0.0,
            "预算消耗",
            if (today) HgFmt.percent(agent.spendProgress) else "—",
        )
    }
}

/** Spend pace: the last hours, yesterday and the three-day average. */
@Composable
internal fun SpendPaceContent(agent: Agent) {
    HgSectionTitle("消耗节奏", "最近观测 " + HgFmt.relative(agent.lastObservedAt))
    Spacer(Modifier.height(4.dp))
    HgInfoRow("本小时消耗", yuanOrDash(agent.lastHourSpend))
    Hairline()
    HgInfoRow("上小时消耗", yuanOrDash(agent.previousHourSpend))
    Hairline()
    // The hour-over-hour ratio is shown as a percent with one decimal.
    HgInfoRow("小时环比", agent.oneHourSpendChangeRatio?.let { HgFmt.percent(it, 1) } ?: "—")
    Hairline()
    // Falls back to the control state's yesterdaySpend when the agent has none.
    HgInfoRow("昨日消耗", yuanOrDash(agent.yesterdaySpend ?: agent.controlState?.yesterdaySpend))
    Hairline()
    HgInfoRow("近 3 日日均", yuanOrDash(agent.dailySpendAverage3d))
}

/** The control loop: server stage, cycles, last decision and the latest write-back records. */
@Composable
internal fun ControlLoopContent(agent: Agent) {
    HgSectionTitle("调控循环", "运行于 " + (agent.runtimeHost ?: "—"))
    Spacer(Modifier.height(4.dp))
    // A null stage is passed as an empty string.
    HgInfoRow("当前阶段", loopStageLabel(agent.serverLoopStage.orEmpty()))
    Hairline()
    // A null cycle count reads 0.
    HgInfoRow("已运行轮次", (agent.cycleCount ?: 0).toString())
    Hairline()
    HgInfoRow("上一轮", HgFmt.relative(agent.lastCycleAt))
    Hairline()
    HgInfoRow("下一轮", HgFmt.shanghaiTime(agent.nextTickAt))
    Hairline()
    HgInfoRow("最近决策", agent.lastDecision ?: "—")
    // The reason row and its divider appear only for a non-empty reason.
    agent.lastDecisionReason?.takeIf { it.isNotEmpty() }?.let {
        Hairline()
        HgInfoRow("决策依据", it)
    }
    Hairline()
    HgInfoRow("最近动作", agent.lastAction ?: "—")
    Hairline()
    HgInfoRow("数据来源", agent.lastDataSource ?: "—", mono = true)
    // A null record list is treated as empty and hides the whole block.
    val records = agent.controlActionRecords.orEmpty()
    if (records.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        Text("最近写入", color = Hg.color.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // Newest records come first from the server; only the last five are listed here.
        records.take(5).forEach { record ->
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    record.actionDescription.ifEmpty { record.toolName },
                    color = Hg.color.textPrimary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
                HgPill(record.status, pillTone(record.status))
            }
            // Shown when either side exists, so a before of 100 with no after gives "100 → — · ".
            val change = if (record.beforeValue != null || record.afterValue != null) {
                "${record.beforeValue ?: "—"} → ${record.afterValue ?: "—"} · "
            } else {
                ""
            }
            Text(
                change + HgFmt.shanghaiStamp(record.timestamp) + record.reason.takeIf { it.isNotEmpty() }?.let { " · $it" }.orEmpty(),
                color = Hg.color.textTertiary,
                fontSize = 12.sp,
            )
        }
    }
}

private fun TrendMetric.label(): String = when (this) {
    TrendMetric.spend -> "消耗"
    TrendMetric.revenue -> "成交"
    TrendMetric.roi -> "ROI"
}

/**
 * One point per observed day and week. Cumulative sums spend and revenue day by day within a week;
 * its ROI is the running revenue over the running spend. Average days are drawn dashed.
 */
internal fun trendPoints(days: List<HgWeeklyDay>, metric: TrendMetric, cumulative: Boolean): List<TrendPoint> =
    days.filter { it.hasValue && !it.isFuture }.groupBy { it.weekLabel }.flatMap { (series, week) ->
        var spend = 0.0
        var revenue = 0.0
        week.sortedBy { it.dayIndex }.map { day ->
            spend += day.spend
            revenue += day.revenue
            val value = when (metric) {
                TrendMetric.spend -> if (cumulative) spend else day.spend
                TrendMetric.revenue -> if (cumulative) revenue else day.revenue
                // Daily ROI reuses day.roi; cumulative ROI is running revenue over running spend,
                // so days at 100/300 and 200/200 give 3.0 and then 500/300 ≈ 1.67.
                TrendMetric.roi -> if (!cumulative) day.roi else if (spend > 0) revenue / spend else 0.0
            }
            TrendPoint(day.dayIndex, series, value, day.isAverage)
        }
    }.sortedWith(TrendPointDayComparator())

/** Week-over-week trend of one metric, with the weekly totals below. */
@Composable
internal fun WeeklyTrendBoard(weekly: HgWeeklyBoard) {
    // Both states are remembered before the early return, so they keep their values while the data
    // is missing and again once it returns.
    val metric = remember { mutableStateOf(TrendMetric.spend) }
    val cumulative = remember { mutableStateOf(false) }
    if (!weekly.hasData) {
        HgEmptyCard(title = "暂无周走势", message = "观察写入每日消耗与成交后，这里按周对比。")
        return
    }
    val points = trendPoints(weekly.days, metric.value, cumulative.value)
    // Series keep first-appearance order, and the palette is indexed by that order modulo five, so
    // a sixth series reuses the first color.
    val series = points.map { it.series }.distinct()
    val palette = listOf(Hg.color.accent, Hg.color.info, Hg.color.success, Hg.color.warning, Hg.color.danger)
    val averageColor = Hg.color.textTertiary
    // Any series that holds a dashed (average) point is drawn grey instead of a palette color.
    val colorOf = { name: String ->
        if (points.any { it.series == name && it.dashed }) averageColor else palette[series.indexOf(name) % palette.size]
    }
    HgCard {
        HgSectionTitle("周走势", if (cumulative.value) "周内累计" else "逐日") {
            HgLink(if (cumulative.value) "看逐日" else "看累计", remember { { WeeklyTrendCumulativeUpdate(cumulative)(!cumulative.value) } })
        }
        Spacer(Modifier.height(8.dp))
        HgChips(
            items = TrendMetric.entries.map { it to it.label() },
            selected = metric.value,
            onSelect = remember { WeeklyTrendMetricUpdate(metric) },
        )
        Spacer(Modifier.height(12.dp))
        // Falls back to 1.0 when there are no points or none is positive, so the y scale never
        // divides by zero.
        val maxValue = points.maxOfOrNull { it.value }?.takeIf { it > 0 } ?: 1.0
        val minDay = points.minOfOrNull { it.day } ?: 0
        val maxDay = points.maxOfOrNull { it.day } ?: 0
        Text(
            if (metric.value == TrendMetric.roi) HgFmt.roi(maxValue) else "¥" + HgFmt.moneyCompact(maxValue),
            color = Hg.color.textTertiary,
            fontSize = 11.sp,
        )
        val lineColors = series.map(colorOf)
        Canvas(Modifier.fillMaxWidth().height(140.dp)) {
            // Spans at least one day, so when every point is on the same day they all sit at x =
            // 0.
            val spanX = (maxDay - minDay).coerceAtLeast(1)
            series.forEachIndexed { index, name ->
                val line = points.filter { it.series == name }
                val path = Path()
                line.forEachIndexed { i, p ->
                    val x = size.width * (p.day - minDay) / spanX
                    // Flips the value so larger is higher: 50 against a max of 200 puts y at 0.75
                    // of the height.
                    val y = size.height * (1f - (p.value / maxValue).toFloat())
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                val dashed = line.any { it.dashed }
                drawPath(
                    path,
                    lineColors[index],
                    style = Stroke(
                        width = 2.dp.toPx(),
                        pathEffect = if (dashed) PathEffect.dashPathEffect(floatArrayOf(8f, 6f)) else null,
                    ),
                )
                // A lone point draws no segment, so every point also gets a dot.
                line.forEach { p ->
                    drawCircle(
                        lineColors[index],
                        radius = 2.5.dp.toPx(),
                        center = Offset(size.width * (p.day - minDay) / spanX, size.height * (1f - (p.value / maxValue).toFloat())),
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        // The legend scrolls sideways when the week labels do not fit.
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            series.forEachIndexed { index, name ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(lineColors[index]))
                    Spacer(Modifier.width(4.dp))
                    Text(name, color = Hg.color.textSecondary, fontSize = 12.sp)
                }
            }
        }
    }
    HgCard {
        HgSectionTitle("按周汇总", "${weekly.rows.size} 周")
        Spacer(Modifier.height(4.dp))
        (weekly.rows + listOfNotNull(weekly.average)).forEachIndexed { index, row ->
            if (index > 0) Hairline()
            WeeklyRowLine(row)
        }
    }
}

@Composable
private fun WeeklyRowLine(row: HgWeeklyRow) {
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(row.weekLabel, color = Hg.color.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            Text(row.range, color = Hg.color.textTertiary, fontSize = 12.sp)
        }
        Spacer(Modifier.height(6.dp))
        Row {
            BoardStat("消耗", row.spend)
            BoardStat("成交", row.revenue)
            // ROI is green when the week reaches the overall ROI, else warning; the average row is
            // built with roiGood true, so it is always green.
            BoardStat("ROI", row.roi, if (row.roiGood) HgTone.success else HgTone.warning)
            BoardStat("天数", row.days)
        }
    }
}

/** The chase combinations with their quota and outcome counts; onResetQuota resets one combination's quota and circuit breaker. */
@Composable
internal fun ChaseBoard(combinations: List<HgChaseCard>, onResetQuota: (HgChaseCard) -> Unit) {
    // Holds the ids of expanded cards; it is remembered before the early return, so expansions
    // persist when the list goes empty and comes back.
    val expanded = remember { mutableStateOf<Set<String>>(emptySet()) }
    if (combinations.isEmpty()) {
        HgEmptyCard(title = "暂无追投组合", message = "在修改 Agent 参数时选择追投素材后，组合会显示在这里。")
        return
    }
    HgCard {
        HgSectionTitle("追投总览", "${combinations.size} 个组合")
        Spacer(Modifier.height(8.dp))
        Row {
            // In-use plans over effective quota, each summed across all combinations.
            BoardStat("在投", "${combinations.sumOf { it.summaryActive }}/${combinations.sumOf { it.summaryQuota }}")
            BoardStat("新建", combinations.sumOf { it.summaryCreated }.toString(), note = "昨日 ${combinations.sumOf { it.summaryYesterday }}")
            BoardStat("淘汰", combinations.sumOf { it.summaryEliminated }.toString())
            BoardStat("成功", combinations.sumOf { it.summarySucceeded }.toString(), HgTone.success)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "奖励 ${combinations.sumOf { it.summaryReward }} · 惩罚 ${combinations.sumOf { it.summaryPenalty }}",
            color = Hg.color.textTertiary,
            fontSize = 12.sp,
        )
    }
    // Each card is its own item of the caller's spaced column.
    combinations.forEach { card ->
        HgCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(card.title, color = Hg.color.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                    if (card.hint.isNotEmpty()) Text(card.hint, color = Hg.color.textTertiary, fontSize = 12.sp)
                }
                if (card.tag.isNotEmpty()) {
                    HgPill(card.tag, HgTone.accent)
                    Spacer(Modifier.width(6.dp))
                }
                // A disabled card reads "已停用"; a disqualified card is red even when disabled,
                // ahead of the status tone.
                HgPill(
                    if (card.enabled) card.statusLabel else "已停用",
                    if (card.disqualified) HgTone.danger else if (card.enabled) pillTone(card.status) else HgTone.neutral,
                )
            }
            Spacer(Modifier.height(10.dp))
            Row {
                BoardStat("基础额度", card.baseLimit, note = card.baseSub)
                BoardStat("生效额度", card.effective, note = card.effectiveSub)
                BoardStat("在投", card.active, note = card.activeSub)
            }
            // Extra detail rows appear only for cards whose id is in the expanded set.
            if (card.id in expanded.value) {
                Spacer(Modifier.height(10.dp))
                Row {
                    BoardStat("新建", card.created, note = card.createdSub)
                    BoardStat("昨日", card.yesterday, note = card.yesterdaySub)
                    BoardStat("淘汰", card.eliminated, note = card.eliminatedSub)
                }
                Spacer(Modifier.height(10.dp))
                Row {
                    BoardStat("成功", card.succeeded, note = card.succeededSub)
                    BoardStat("胜率", card.winRate, note = card.winSub)
                    BoardStat("奖惩", "${card.reward} / ${card.penalty}")
                }
                Spacer(Modifier.height(10.dp))
                Row {
                    BoardStat("消耗", card.spend, note = card.spendSub)
                    BoardStat("ROI", card.roi, note = card.roiSub)
                    Spacer(Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(4.dp))
            // The handler is remembered per position and keyed on card.id, so it is rebuilt when a
            // different card moves into that position.
            HgLink(if (card.id in expanded.value) "收起明细" else "展开明细", remember(card.id) { ChaseBoardCardToggle(card, expanded) })
            Spacer(Modifier.height(10.dp))
            // The reset button shows on every card, disabled or disqualified alike, and hands the
            // whole card to onResetQuota.
            HgButton(
                "重置配额与熔断",
                kind = HgButtonKind.secondary,
                fullWidth = true,
                onClick = { onResetQuota(card) },
            )
        }
    }
}

/** The control surface: live state, gates, time slots, per-day clocks and material clocks. */
@Composable
internal fun ControlSurfaceBoard(surface: HgAgentSurface, isLive: Boolean, standby: Boolean) {
    // Starts on the first clock, today's when it exists, and is not reset when the surface
    // changes; the lookup below covers stale ids.
    val clockId = remember { mutableStateOf(surface.clocks.firstOrNull()?.id.orEmpty()) }
    HgCard {
        // Weekday and current slot are joined only when non-empty.
        HgSectionTitle(surface.headline, listOf(surface.weekday, surface.currentSlot).filter { it.isNotEmpty() }.joinToString(" · "))
        // The live block needs isLive plus either standby or a live title; standby alone with an
        // empty title shows "未开播待命".
        if (isLive && (standby || surface.liveTitle.isNotEmpty())) {
            Spacer(Modifier.height(10.dp))
            // liveTone is first matched against HgTone names; any other text goes through
            // pillTone.
            val tone = HgTone.entries.firstOrNull { it.name == surface.liveTone } ?: pillTone(surface.liveTone)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    surface.liveTitle.ifEmpty { "未开播待命" },
                    color = toneColor(tone),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                if (standby) HgPill("未开播", HgTone.warning)
            }
            if (surface.liveBody.isNotEmpty()) Text(surface.liveBody, color = Hg.color.textSecondary, fontSize = 13.sp)
        }
        // The pill row is skipped when the data gate is the only gate.
        if (surface.gates.any { it.id != "data" }) {
            Spacer(Modifier.height(10.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                ControlSurfaceGatePills(surface)()
            }
        }
        surface.notes.forEach { note ->
            Hairline()
            // A note's sub text follows its value in full-width parentheses.
            HgInfoRow(note.label, if (note.sub.isEmpty()) note.value else "${note.value}（${note.sub}）")
        }
        if (surface.footnote.isNotEmpty()) {
            Spacer(Modifier.height(6.dp))
            Text(surface.footnote, color = Hg.color.textTertiary, fontSize = 12.sp)
        }
    }
    if (surface.slots.isNotEmpty()) {
        HgCard {
            HgSectionTitle("投放时段", "${surface.slots.size} 段")
            surface.slots.forEach { slot ->
                Spacer(Modifier.height(8.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(9.dp))
                        .background(if (slot.current) Hg.color.accentSoft else Hg.color.surfaceSunken)
                        .padding(10.dp),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(slot.badge, color = Hg.color.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                        if (slot.current) {
                            HgPill("当前", HgTone.accent)
                            Spacer(Modifier.width(6.dp))
                        }
                        // The pace pill's tone comes from pillTone applied to its text.
                        if (slot.pace.isNotEmpty()) HgPill(slot.pace, pillTone(slot.pace))
                    }
                    Spacer(Modifier.height(6.dp))
                    Row {
                        BoardStat("计划", slot.planned)
                        BoardStat("今日", slot.today)
                        BoardStat("上周", slot.lastWeek)
                        BoardStat("平均", slot.average, note = slot.averageCaption)
                    }
                }
            }
        }
    }
    if (surface.clocks.isNotEmpty()) {
        HgCard {
            HgSectionTitle("调控时钟")
            Spacer(Modifier.height(8.dp))
            // Day labels serve as both chip key and chip text, so the clock rows must have
            // distinct labels.
            HgChips(
                items = surface.clocks.map { it.id to it.id },
                selected = clockId.value,
                onSelect = remember { ControlSurfaceClockIdUpdate(clockId) },
            )
            // A clock id that is no longer in the list falls back to the first clock.
            val clock = surface.clocks.firstOrNull { it.id == clockId.value } ?: surface.clocks.first()
            clock.cells.forEachIndexed { index, cell ->
                if (index > 0) Hairline()
                // A cell reads like "¥… · ROI …" when it has a sub value.
                HgInfoRow(cell.label, if (cell.sub.isEmpty()) cell.value else "${cell.value} · ${cell.sub}")
            }
        }
    }
    if (surface.materials.isNotEmpty()) {
        HgCard {
            HgSectionTitle("素材时钟", "${surface.materials.size} 条素材")
            surface.materials.forEach { material ->
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(material.title, color = Hg.color.textPrimary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(
                            listOf(material.day, material.hour, material.slot).filter { it.isNotEmpty() }.joinToString(" · "),
                            color = Hg.color.textTertiary,
                            fontSize = 12.sp,
                        )
                    }
                    if (material.tag.isNotEmpty()) HgPill(material.tag, HgTone.accent)
                }
            }
        }
    }
}

/** Control intervals in time order, each with its spend drawn against the largest one. */
@Composable
internal fun MainTimelineBoard(intervals: List<HgIntervalCard>) {
    HgSectionTitle("调控时间线", "${intervals.size} 个区间")
    if (intervals.isEmpty()) {
        HgEmptyState("暂无调控区间")
        return
    }
    // maxOf cannot fail because the empty case returned above; the 1.0 fallback avoids division by
    // zero when all spend is zero.
    val maxSpend = intervals.maxOf { it.spendValue }.takeIf { it > 0 } ?: 1.0
    intervals.forEach { interval ->
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("${interval.date} ${interval.range}", color = Hg.color.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                if (interval.label.isNotEmpty()) Text(interval.label, color = Hg.color.textTertiary, fontSize = 12.sp)
            }
            // Manual intervals get a warning pill and a warning-colored bar.
            if (interval.manual) {
                HgPill("人工", HgTone.warning)
                Spacer(Modifier.width(6.dp))
            }
            Column(horizontalAlignment = Alignment.End) {
                Text("消耗 ${interval.spend}", color = Hg.color.textSecondary, fontSize = 12.sp)
                if (interval.hasRoi) Text("ROI ${interval.roi}", color = Hg.color.textSecondary, fontSize = 12.sp)
            }
        }
        Spacer(Modifier.height(4.dp))
        Box(Modifier.fillMaxWidth().height(4.dp).clip(CircleShape).background(Hg.color.surfaceSunken)) {
            Box(
                Modifier
                    .fillMaxWidth((interval.spendValue / maxSpend).toFloat().coerceIn(0f, 1f))
                    .height(4.dp)
                    .clip(CircleShape)
                    .background(if (interval.manual) Hg.color.warning else Hg.color.accent),
            )
        }
    }
}

/** Execution journal: one entry per live, chase or control run with its outcome. */
@Composable
internal fun JournalBoard(journals: List<HgJournalCard>) {
    HgSectionTitle("执行日志", "${journals.size} 条")
    if (journals.isEmpty()) {
        HgEmptyState("暂无执行日志")
        return
    }
    journals.forEachIndexed { index, journal ->
        if (index > 0) Hairline()
        Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(journal.kind, color = Hg.color.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                // Live and chase pills can both appear; the control pill appears only when neither
                // does.
                if (journal.live) HgPill("直播", HgTone.info)
                if (journal.chase) HgPill("追投", HgTone.accent)
                if (journal.control) HgPill("控投")
                HgPill(journal.status, pillTone(journal.status))
            }
            Text(
                listOf(journal.whenText, journal.duration).filter { it.isNotEmpty() }.joinToString(" · "),
                color = Hg.color.textTertiary,
                fontSize = 12.sp,
            )
            if (journal.reason.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text(journal.reason, color = Hg.color.textSecondary, fontSize = 13.sp)
            }
            Spacer(Modifier.height(6.dp))
            Row {
                BoardStat(journal.spendLabel, journal.spend)
                BoardStat(journal.gmvLabel, journal.gmv)
                BoardStat(journal.roiLabel, journal.roi)
            }
            // Cards from HgAgentSurfaceBuilder.journal leave before and after empty, so this line
            // is skipped for them.
            if (journal.before.isNotEmpty() || journal.after.isNotEmpty()) {
                Spacer(Modifier.height(4.dp))
                Text("${journal.before.ifEmpty { "—" }} → ${journal.after.ifEmpty { "—" }}", color = Hg.color.textSecondary, fontSize = 12.sp)
            }
            // Holds the record's blockedBy text when the card comes from HgAgentSurfaceBuilder.
            if (journal.endReason.isNotEmpty()) {
                Text("结束：${journal.endReason}", color = Hg.color.textTertiary, fontSize = 12.sp)
            }
        }
    }
}
