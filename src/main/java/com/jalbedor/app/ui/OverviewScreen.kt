/*
 * Renders the overview screen for the day's advertising business from the values held in AppStore.
 * OverviewScreen keeps one piece of local state, whether the create menu is open, and wraps the
 * scrollable content in pull-to-refresh that calls store.refreshNow. The five internal section
 * composables each read AppStore fields directly and recompute their derived numbers on every
 * composition, so nothing is cached between frames. Navigation leaves the screen only through the
 * callbacks passed into OverviewScreen, which are forwarded to the sections as agent ids or
 * AgentsFilter values.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbedor.app.data.HgShanghai
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgFmt
import com.jalbedor.app.design.HgPill
import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgRadius
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.design.toneColor
import com.jalbedor.app.store.AppStore

// ── 概览 · 全局生意状态 ──

@Composable
fun OverviewScreen(
    store: AppStore,
    onOpenAgent: (String) -> Unit,
    onOpenAgents: (AgentsFilter) -> Unit,
    onCreateAgent: () -> Unit,
    onCreateStrategy: () -> Unit,
    onOpenLogs: () -> Unit,
    onOpenProfile: () -> Unit,
) {
    // The MutableState object itself is handed to the top bar content so that code can both open
    // and close the menu; remember keeps it across recompositions only, so it resets when the
    // screen leaves composition.
    val menu = remember { mutableStateOf(false) }
    HgScreen {
        HgTopBar("概览") {
            // Menu to create an agent or a strategy, then a refresh button that confirms with a toast.
            OverviewScreenTopBarContent(
                menu,
                onCreateAgent,
                onCreateStrategy,
                store,
                menuIcon = { Icon(Icons.Filled.Add, "新建", tint = Hg.color.textPrimary) },
                createAgentLabel = { Text("新建 Agent") },
                createStrategyLabel = { Text("创建策略") },
                refreshIcon = { Icon(Icons.Filled.Refresh, "刷新", tint = Hg.color.textPrimary) },
            )
        }

        // The refresh button delegates to store.refreshNow; the sections below read the store's values
        // again when they recompose.
        HgPull(onRefresh = remember(store) { OverviewScreenRefresh(store) }) {
            OverviewScreenContent(store, onOpenProfile, onCreateAgent, onOpenAgents, onOpenAgent, onOpenLogs)
        }
    }
}

// ── 今日总览（极简）──

@Composable
internal fun Hero(store: AppStore) {
    // 无消耗恒中性；否则综合 ROI 对目标 ROI / 保本 ROI 分层评级
    val blendedTone = when {
        // Order matters: zero or negative spend is neutral whatever the ROI, then target beats
        // break-even. Example: spend 500, ROI 2.5, target 3.0, break-even 2.0 gives warning; ROI
        // 3.0 exactly gives success.
        store.todaySpend <= 0 -> HgTone.neutral
        store.blendedRoi >= store.blendedTargetRoi -> HgTone.success
        store.blendedRoi >= store.blendedBreakEvenRoi -> HgTone.warning
        else -> HgTone.danger
    }
    // Computed without the spend check, so with no spend the break-even note still says above or
    // below; equality counts as above, giving "高出" with a zero gap.
    val aboveBe = store.blendedRoi >= store.blendedBreakEvenRoi
    // A lastSyncedAt of zero or less means never synced and becomes -1. Otherwise milliseconds are
    // truncated to whole seconds. A clock earlier than lastSyncedAt also yields a negative age and
    // the waiting text.
    val syncAgeSec =
        if (store.lastSyncedAt <= 0L) -1 else ((System.currentTimeMillis() - store.lastSyncedAt) / 1000).toInt()
    // Example: 125 s gives "2 分钟前" and 7300 s gives "2 小时前". No timer drives this, so the text
    // only changes when Hero recomposes.
    val syncText =
        when {
            syncAgeSec < 0 -> "等待同步"
            syncAgeSec < 60 -> "刚刚同步"
            syncAgeSec < 3600 -> "${syncAgeSec / 60} 分钟前"
            else -> "${syncAgeSec / 3600} 小时前"
        }
    // Clip comes before both backgrounds so the solid surface and the gradient over it follow the
    // rounded corners; the border is drawn after them so it stays on top, and padding last insets
    // only the content.
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(HgRadius.m.dp))
                .background(Hg.color.surface)
                .background(
                    Brush.linearGradient(listOf(Hg.color.accentSoft, Hg.color.surface)),
                )
                .border(0.5.dp, Hg.color.separator, RoundedCornerShape(HgRadius.m.dp))
                .padding(20.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    "今日成交金额",
                    fontSize = 12.sp,
                    color = Hg.color.textSecondary,
                    modifier = Modifier.weight(1f),
                )
                // 同步时间常驻显示
                Text(syncText, fontSize = 12.sp, color = Hg.color.textTertiary)
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    "¥",
                    fontSize = 20.sp,
                    color = Hg.color.textTertiary,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    HgFmt.money(store.todayGmv),
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Bold,
                    color = Hg.color.textPrimary,
                )
            }
            Spacer(Modifier.height(10.dp))
            Hairline()
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.Top) {
                // Spend uses the compact money format, unlike the full-format GMV above.
                HeroCol("今日消耗", "¥" + HgFmt.moneyCompact(store.todaySpend))
                // Thin separators sit between the weighted columns; each HeroCol has weight 1f, so
                // the three share the width left after the separators equally.
                Box(Modifier.width(0.5.dp).height(30.dp).background(Hg.color.separator))
                HeroCol(
                    "综合 ROI",
                    HgFmt.roi(store.blendedRoi),
                    tone = blendedTone,
                    note = "目标 " + HgFmt.roi(store.blendedTargetRoi),
                )
                Box(Modifier.width(0.5.dp).height(30.dp).background(Hg.color.separator))
                // The break-even column keeps the neutral tone; its note shows the absolute
                // distance. Example: ROI 1.8 against break-even 2.0 gives "ROI 低于" followed by
                // roi(0.2).
                HeroCol(
                    "保本线",
                    HgFmt.roi(store.blendedBreakEvenRoi),
                    note =
                        if (aboveBe) {
                            "ROI 高出 " + HgFmt.roi(store.blendedRoi - store.blendedBreakEvenRoi)
                        } else {
                            "ROI 低于 " + HgFmt.roi(store.blendedBreakEvenRoi - store.blendedRoi)
                        },
                )
            }
        }
    }
}

@Composable
private fun RowScope.HeroCol(
    label: String,
    value: String,
    tone: HgTone = HgTone.neutral,
    note: String? = null,
) {
    // Being a RowScope extension lets the column take weight(1f). A neutral tone maps to the
    // primary text colour, and any other tone goes through toneColor.
    Column(modifier = Modifier.weight(1f).padding(horizontal = 8.dp)) {
        Text(label, fontSize = 11.sp, color = Hg.color.textTertiary)
        Text(
            value,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            color = if (tone == HgTone.neutral) Hg.color.textPrimary else toneColor(tone),
        )
        if (note != null) {
            Text(note, fontSize = 11.sp, color = Hg.color.textTertiary, maxLines = 1)
        }
    }
}

// ── 预算配速判断 ──

@Composable
internal fun Pacing(store: AppStore) {
    val now = HgShanghai.now()
    // Minutes since midnight in Shanghai time over 1440. Example: 14:24 is 864 minutes, so 0.6.
    val dayFraction = ((now.hour * 60 + now.minute).toDouble() / 1440.0).coerceIn(0.0, 1.0)
    // A zero or negative budget gives a ratio of 0 rather than dividing by it; overspending can
    // push the ratio above 1, which only the bar clamps.
    val spendRatio = if (store.totalBudget > 0) store.todaySpend / store.totalBudget else 0.0
    val gap = spendRatio - dayFraction

    val tone: HgTone
    val verdict: String
    // The no-spend case is checked first, so gap never matters then; the band is ±0.08 and its
    // edges count as on pace. Example: time 0.6 and spend ratio 0.7 give gap 0.1, a warning; spend
    // ratio 0.55 gives -0.05, a success.
    when {
        store.todaySpend <= 0 -> {
            tone = HgTone.neutral
            verdict = "今日尚无消耗，等待首轮数据同步"
        }
        gap > 0.08 -> {
            tone = HgTone.warning
            verdict = "消耗快于时间进度，注意 ROI 回落风险"
        }
        gap < -0.08 -> {
            tone = HgTone.info
            verdict = "消耗慢于时间进度，关注高峰时段是否错量"
        }
        else -> {
            tone = HgTone.success
            verdict = "消耗节奏与时间进度匹配"
        }
    }

    HgCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "今日预算配速",
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                color = Hg.color.textPrimary,
                modifier = Modifier.weight(1f),
            )
            HgPill("时间 " + HgFmt.percent(dayFraction))
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                "¥" + HgFmt.moneyCompact(store.todaySpend),
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
                color = Hg.color.textPrimary,
            )
            Spacer(Modifier.width(4.dp))
            Text(
                "/ ¥" + HgFmt.moneyCompact(store.totalBudget),
                fontSize = 13.sp,
                color = Hg.color.textTertiary,
            )
        }
        Spacer(Modifier.height(8.dp))
        // 预算消耗条（灰底 + 语义色前景）+ 时间进度标记
        Box(Modifier.fillMaxWidth().height(18.dp)) {
            // Three boxes are layered at CenterStart in the 18dp box: the grey track, the tinted
            // fill sized by the clamped spend ratio, and the time marker. The marker fills the day
            // fraction of the width, then wrapContentWidth(End) pins its 1.5dp line to that
            // fraction's right edge.
            Box(
                Modifier.align(Alignment.CenterStart)
                    .fillMaxWidth()
                    .height(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(Hg.color.surfaceSunken),
            )
            Box(
                Modifier.align(Alignment.CenterStart)
                    .fillMaxWidth((spendRatio.toFloat()).coerceIn(0f, 1f))
                    .height(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(toneColor(tone).copy(alpha = 0.28f)),
            )
            // 时间进度刻度：细竖线标出今日时间进度
            Box(
                Modifier.align(Alignment.CenterStart)
                    .fillMaxWidth(dayFraction.toFloat().coerceIn(0f, 1f))
                    .wrapContentWidth(Alignment.End)
                    .width(1.5.dp)
                    .height(18.dp)
                    .background(Hg.color.textSecondary),
            )
        }
        Spacer(Modifier.height(8.dp))
        // The verdict uses the same tone as the bar fill, so colour and message always agree.
        Text(verdict, fontSize = 13.sp, color = toneColor(tone))
    }
}

// ── 系统状态总览（3 格）──

@Composable
internal fun StatusStrip(store: AppStore, onOpen: (AgentsFilter) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Running keeps the success tone even at zero; approval turns to warning only when
        // non-empty; paused stays neutral. Each tap opens the agent list with the matching filter.
        StatusTile("运行中", store.runningAgents.size, HgTone.success) { onOpen(AgentsFilter.active) }
        StatusTile(
            "待审批",
            store.approvalAgents.size,
            if (store.approvalAgents.isEmpty()) HgTone.neutral else HgTone.warning,
        ) { onOpen(AgentsFilter.approval) }
        StatusTile("已暂停", store.pausedAgents.size, HgTone.neutral) { onOpen(AgentsFilter.paused) }
    }
}

/**
 * Clip precedes clickable so the ripple follows the rounded shape; padding follows clickable so
 * the whole tile, padding included, takes the tap.
 */
@Composable
private fun RowScope.StatusTile(label: String, value: Int, tone: HgTone, onClick: () -> Unit) {
    // 不铺 tone 色底/染边，数字自带 tone 色；底保持 surface 中性。
    Column(
        modifier =
            Modifier.weight(1f)
                .clip(RoundedCornerShape(HgRadius.m.dp))
                .background(Hg.color.surface)
                .border(0.5.dp, Hg.color.separator, RoundedCornerShape(HgRadius.m.dp))
                .clickable(onClick = onClick)
                .padding(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            value.toString(),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            color = if (tone == HgTone.neutral) Hg.color.textPrimary else toneColor(tone),
        )
        Text(label, fontSize = 12.sp, color = Hg.color.textTertiary)
    }
}

// ── 正在运行（前 3 → 详情）──

@Composable
internal fun Running(store: AppStore, onOpen: (String) -> Unit, onAll: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HgSectionTitle(
            "正在运行",
            if (store.runningAgents.isEmpty()) "当前没有运行中的 Agent"
            else "${store.runningAgents.size} 个 Agent 正在执行投放循环",
        ) {
            HgLink("查看全部", onAll)
        }
        // At most the first three running agents are listed, in the store's order; each row passes
        // its own id to onOpen. With none, both the subtitle and the empty card say so.
        if (store.runningAgents.isNotEmpty()) {
            store.runningAgents.take(3).forEach { a ->
                HgAgentRow(a, onClick = { onOpen(a.id) })
            }
        } else {
            HgCard { HgEmptyState("当前没有运行中的 Agent。") }
        }
    }
}

@Composable
internal fun Recent(store: AppStore, onLogs: () -> Unit) {
    // Only the first three important events, in the order the store keeps them, are shown; the
    // full list is behind the log link.
    val events = store.importantEvents.take(3)
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        HgSectionTitle(
            "最近动作",
            "仅展示可审计摘要",
        ) {
            HgLink("完整日志", onLogs)
        }
        if (events.isEmpty()) {
            HgCard { HgEmptyState("暂无重要日志，等待 Agent 产生动作。") }
        } else {
            HgCard(padding = 8) {
                events.forEachIndexed { i, e ->
                    HgEventRow(e, agent = agentName(store, e))
                    // The separator goes between rows only, so none follows the last event; a
                    // single event gets no hairline.
                    if (i < events.lastIndex) Hairline()
                }
            }
        }
    }
}
