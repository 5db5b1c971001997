/*
 * Renders the data screen in Compose: a pull-to-refresh container that wraps tab content, plus the
 * bodies for the history summary, per-scene live monitoring, the diagnosis analyzer and the
 * material race view. Each body reads its figures straight from AppStore during composition, and
 * the refresh callback is the only thing that reaches the store from the top-level screen.
 * Analyzer keeps its picker, selection, running, report and message state in remembered
 * MutableState holders. It hands those holders to small callback objects, so clicks and the
 * diagnosis run write results back that the next recomposition reads. Metric and Stat are row
 * helpers that share the row width equally.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgFmt
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgPill
import com.jalbedor.app.design.HgProgress
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.design.shortLabel
import com.jalbedor.app.design.tone
import com.jalbedor.app.design.roiTone
import com.jalbedor.app.design.spendProgress
import com.jalbedor.app.design.toneColor
import com.jalbedor.app.model.DiagnosisReport
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.launch

@Composable
fun DataCenterScreen(store: AppStore) {
    // Remembered without a key, so the tab survives recomposition but starts on history whenever
    // the screen enters composition again. The holder itself is passed down so that
    // DataCenterContent can both read and switch it.
    val selectedTab = remember { mutableStateOf(DataTab.history) }
    HgScreen {
        HgTopBar("数据")
        // Keyed on store, so recomposition reuses one RefreshAction instead of giving HgPull a new
        // callback each time. A different store instance gets a new action.
        HgPull(onRefresh = remember(store) { RefreshAction(store) }) {
            // Chips for history, live, product, analyzer and race, then the selected tab's body.
            DataCenterContent(store, selectedTab)
        }
    }
}

/**
 * Card tile that takes weight(1f), so two Metrics in a Row split it evenly. A neutral tone draws
 * the value in primary text colour, and any other tone goes through toneColor. The detail line
 * appears only when it is non-null.
 */
@Composable
private fun RowScope.Metric(
    title: String,
    value: String,
    tone: HgTone = HgTone.neutral,
    detail: String? = null,
) {
    HgCard(Modifier.weight(1f), 12) {
        Text(title, color = Hg.color.textTertiary, fontSize = 12.sp)
        val color = if (tone == HgTone.neutral) Hg.color.textPrimary else toneColor(tone)
        Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        detail?.let { Text(it, color = Hg.color.textTertiary, fontSize = 11.sp) }
    }
}

/**
 * Card-less counterpart of Metric with the same weight(1f) sharing, so three Stats in one Row each
 * get a third of the width.
 */
@Composable
private fun RowScope.Stat(
    title: String,
    value: String,
    tone: HgTone = HgTone.neutral,
) {
    Column(modifier = Modifier.weight(1f)) {
        Text(title, color = Hg.color.textTertiary, fontSize = 11.sp)
        val color = if (tone == HgTone.neutral) Hg.color.textPrimary else toneColor(tone)
        Text(value, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun History(store: AppStore) {
    // A budget of zero or less shows 0 usage instead of dividing by it. For example, a spend of
    // 300 against a budget of 1200 gives 0.25, which HgFmt.percent then formats.
    val todayBudgetUsage = if (store.totalBudget > 0.0) store.todaySpend / store.totalBudget else 0.0
    Row {
        Metric("今日消耗", "¥${HgFmt.moneyCompact(store.todaySpend)}")
        Spacer(Modifier.padding(4.dp))
        Metric("今日成交", "¥${HgFmt.moneyCompact(store.todayGmv)}")
    }
    Spacer(Modifier.height(8.dp))
    Row {
        // Meeting the target counts as success, since the comparison is >=. A blended ROI of 2.4
        // against a target of 2.5 shows the warning tone.
        Metric(
            "综合 ROI",
            HgFmt.roi(store.blendedRoi),
            if (store.blendedRoi >= store.blendedTargetRoi) HgTone.success else HgTone.warning,
        )
        Spacer(Modifier.padding(4.dp))
        Metric(
            "预算占用",
            HgFmt.percent(todayBudgetUsage),
            detail = "共 ${store.agents.size} 个 Agent",
        )
    }
    Spacer(Modifier.height(16.dp))

    HgCard {
        HgSectionTitle("消耗与成交对比", "只统计上海时区今天有观测的 Agent")
        Spacer(Modifier.height(8.dp))
        // Both the empty message and the bars use this filtered list, so an agent whose metrics
        // are not from today appears only in the summary card below.
        val rows = store.agents.filter { it.metricsAreToday }
        if (rows.isEmpty()) {
            Text("今天还没有观测到消耗。", color = Hg.color.textSecondary, fontSize = 13.sp)
        }
        rows.forEach { agent ->
            Spacer(Modifier.height(8.dp))
            Text(agent.name, color = Hg.color.textPrimary, fontSize = 13.sp, maxLines = 1)
            HgProgress(
                agent.spendProgress,
                "消耗 ¥${HgFmt.moneyCompact(agent.budgetSpent)}",
                "成交 ¥${HgFmt.moneyCompact(agent.revenue)}",
            )
        }
    }
    Spacer(Modifier.height(12.dp))

    HgCard {
        HgSectionTitle("按 Agent 汇总")
        if (store.agents.isEmpty()) {
            Text("还没有 Agent 数据。", color = Hg.color.textSecondary, fontSize = 13.sp)
        }
        // Lists every agent, but spend, revenue and ROI show "—" unless metricsAreToday is true.
        // This keeps stale figures from reading as today's. ROI also falls back to "—" when
        // actualRoi is null.
        store.agents.forEachIndexed { idx, agent ->
            Spacer(Modifier.height(8.dp))
            Row {
                Text(
                    agent.name,
                    modifier = Modifier.weight(1f),
                    color = Hg.color.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                HgPill(agent.status.label, agent.status.tone(), true)
            }
            Spacer(Modifier.height(6.dp))
            Row {
                Stat(
                    "消耗",
                    if (agent.metricsAreToday) "¥${HgFmt.moneyCompact(agent.budgetSpent)}" else "—",
                )
                Stat(
                    "成交",
                    if (agent.metricsAreToday) "¥${HgFmt.moneyCompact(agent.revenue)}" else "—",
                )
                Stat(
                    "ROI",
                    if (agent.metricsAreToday) agent.actualRoi?.let(HgFmt::roi) ?: "—"
                    else "—",
                    agent.roiTone,
                )
            }
            // Draws a divider only between entries. With 3 agents, indexes 0 and 1 get a Hairline
            // and the last one does not.
            if (idx < store.agents.size - 1) {
                Spacer(Modifier.height(8.dp))
                Hairline()
            }
        }
    }
}

@Composable
internal fun SceneBoard(store: AppStore, scene: SceneType) {
    // The connection card below renders whatever this filter returns; only the agent cards and the
    // empty card depend on it.
    val scopedAgents = store.agents.filter { it.scene == scene }

    HgCard {
        // The subtitle follows store.isCloudHealthy alone, while the three dots report cloud,
        // gateway and page separately.
        HgSectionTitle(
            "${scene.shortLabel()}实时监控",
            if (store.isCloudHealthy) "实时采集已连接" else "等待数据链路恢复",
        )
        Spacer(Modifier.height(8.dp))
        Row {
            HgConnectionDot("云端", store.connections.cloud)
            Spacer(Modifier.padding(6.dp))
            HgConnectionDot("采集器", store.connections.gateway)
            Spacer(Modifier.padding(6.dp))
            HgConnectionDot("页面", store.connections.page)
        }
    }
    Spacer(Modifier.height(12.dp))

    if (scopedAgents.isNotEmpty()) {
        scopedAgents.forEach { agent ->
            HgCard {
                Row {
                    Text(
                        agent.name,
                        modifier = Modifier.weight(1f),
                        color = Hg.color.textPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    HgPill(agent.status.label, agent.status.tone(), true)
                }
                Spacer(Modifier.height(8.dp))
                HgLoopTrack(agent.loopStage)
                Spacer(Modifier.height(8.dp))
                Row {
                    Stat(
                        "本小时消耗",
                        agent.lastHourSpend?.takeIf { agent.metricsAreToday }?.let { "¥${HgFmt.moneyCompact(it)}" }
                            ?: "—",
                    )
                    Stat(
                        "实际 ROI",
                        if (agent.metricsAreToday) agent.actualRoi?.let(HgFmt::roi) ?: "—"
                        else "—",
                        agent.roiTone,
                    )
                    Stat(
                        "环比",
                        agent.oneHourSpendChangeRatio?.takeIf { agent.metricsAreToday }?.let { HgFmt.percent(it) } ?: "—",
                    )
                }
                // The last-observed time is shown even when the metrics are stale, so the user can
                // see how old they are.
                Text(
                    "最近观测 ${HgFmt.relative(agent.lastObservedAt)}",
                    color = Hg.color.textTertiary,
                    fontSize = 12.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
        }
    } else {
        HgEmptyCard(
            "没有${scene.shortLabel()} Agent",
            "创建${scene.shortLabel()} Agent 后，这里会显示它的实时消耗、ROI 与循环阶段。",
        )
    }
}

@Composable
internal fun Analyzer(store: AppStore) {
    // Each holder is remembered without a key and survives recomposition. The holders themselves
    // go to the callback objects, while the `by` delegates below give plain values for reading
    // during composition.
    val selectedState = remember { mutableStateOf<String?>(null) }
    val pickerState = remember { mutableStateOf(false) }
    val runningState = remember { mutableStateOf(false) }
    val reportState = remember { mutableStateOf<DiagnosisReport?>(null) }
    val messageState = remember { mutableStateOf<String?>(null) }
    val selectedAgentId by selectedState
    val showPicker by pickerState
    val running by runningState
    val report by reportState
    val message by messageState
    val scope = rememberCoroutineScope()

    // If the selected id no longer resolves in the store, currentAgent is null and the row reads
    // "全部 Agent"; AnalyzerRunDiagnosis then diagnoses the first agent, or asks for one if none exist.
    val currentAgent = selectedAgentId?.let(store::agent)
    HgCard {
        HgSectionTitle("归因诊断", "选择 Agent 后运行只读诊断")
        Spacer(Modifier.height(8.dp))
        HgSelectRow(
            currentAgent?.name ?: "全部 Agent",
            "点击切换",
            showPicker,
            remember { AnalyzerToggle(pickerState) },
        )
        if (showPicker) {
            Spacer(Modifier.height(8.dp))
            HgSelectRow(
                "全部 Agent",
                "",
                selectedAgentId == null,
                remember { AnalyzerDismiss(selectedState, pickerState) },
            )
            store.agents.forEach { agent ->
                Spacer(Modifier.height(6.dp))
                HgSelectRow(
                    agent.name,
                    agent.scene.shortLabel(),
                    selectedAgentId == agent.id,
                    remember(agent) { AnalyzerSelect(agent, selectedState, pickerState) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        HgButton(
            title = "运行诊断",
            loading = running,
            onClick = remember(currentAgent) {
                AnalyzerRunDiagnosis(scope, currentAgent, store, messageState, runningState, reportState)
            },
        )
        // Any non-null message shows in the danger colour under the button until something resets
        // messageState.
        message?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = Hg.color.danger, fontSize = 13.sp)
        }
    }
    Spacer(Modifier.height(12.dp))

    // With no report yet, only the placeholder card shows. Otherwise the headline card always
    // shows, and the findings, root causes and actions cards appear only when their lists are
    // non-empty.
    report.let { r ->
        if (r == null) {
            HgEmptyCard(
                "还没有诊断结论",
                "诊断会结合消耗、ROI、时段与素材表现给出根因与动作建议。",
            )
        } else {
            HgCard {
                Row {
                    HgPill("置信度 ${HgFmt.percent(r.confidenceScore)}", HgTone.info)
                    Spacer(Modifier.weight(1f))
                    Text(HgFmt.relative(r.generatedAt), color = Hg.color.textTertiary, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                Text(r.problemHeadline, color = Hg.color.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(r.summary, color = Hg.color.textSecondary, fontSize = 13.sp)
            }
            if (r.findings.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                HgCard {
                    HgSectionTitle("异常清单", "${r.findings.size} 项")
                    r.findings.forEach { f ->
                        Spacer(Modifier.height(8.dp))
                        Text(f.title, color = Hg.color.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                        Text(f.description, color = Hg.color.textSecondary, fontSize = 13.sp)
                        Text(
                            "当前 ${fmtMetric(f.currentValue)} · 基准 ${fmtMetric(f.benchmarkValue)}",
                            color = Hg.color.textTertiary,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            if (r.rootCauses.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                HgCard {
                    HgSectionTitle("根因")
                    // Root causes are numbered from 1, so the first entry reads "1. …".
                    r.rootCauses.forEachIndexed { idx, c ->
                        Text(
                            "${idx + 1}. $c",
                            modifier = Modifier.padding(vertical = 4.dp),
                            color = Hg.color.textSecondary,
                            fontSize = 13.sp,
                        )
                    }
                }
            }
            if (r.recommendedActions.isNotEmpty()) {
                Spacer(Modifier.height(12.dp))
                HgCard {
                    HgSectionTitle("建议动作")
                    r.recommendedActions.forEach { a ->
                        Text(a, modifier = Modifier.padding(vertical = 4.dp), color = Hg.color.textSecondary, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * Values below 1, including negatives, get three decimals and all others get one. For example,
 * 0.0123 becomes "0.012" and 3.47 becomes "3.5".
 */
private fun fmtMetric(v: Double): String = if (v < 1) "%.3f".format(v) else "%.1f".format(v)

@Composable
internal fun Race(store: AppStore) {
    // The race stage is read again below because a chained nullable property cannot be smart-cast.
    // The elvis with return@forEach then skips only that agent.
    val raced = store.agents.filter { it.controlState?.raceStage != null }
    if (raced.isEmpty()) {
        HgEmptyCard(
            "暂无赛马数据",
            "策略启用素材赛马后，各阶段的候选、晋级与淘汰会显示在这里。",
        )
        // Returns from Race itself, so nothing else renders after the empty card.
        return
    }
    raced.forEach { agent ->
        val race = agent.controlState?.raceStage ?: return@forEach
        HgCard {
            Row {
                Text(agent.name, modifier = Modifier.weight(1f), color = Hg.color.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // The denominator is the literal 4, whatever the race object holds; for example,
                // it reads "阶段 2 / 4".
                HgPill("阶段 ${race.currentStage} / 4", HgTone.accent)
            }
            Text(race.stageName, color = Hg.color.textSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Row {
                HgPill("候选 ${race.activeCandidateCount}")
                Spacer(Modifier.padding(4.dp))
                HgPill("晋级 ${race.promotedPlanCount}", HgTone.success)
                Spacer(Modifier.padding(4.dp))
                HgPill("淘汰 ${race.terminatedPlanCount}", HgTone.danger)
            }
            Text(race.evaluationSummary, modifier = Modifier.padding(top = 8.dp), color = Hg.color.textSecondary, fontSize = 13.sp)
            // 当前各候选预算配额示意。
            val plans = agent.surface?.combinations?.filter { it.enabled }
            plans?.forEach { plan ->
                Spacer(Modifier.height(6.dp))
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(plan.title, modifier = Modifier.weight(1f), color = Hg.color.textPrimary, fontSize = 12.sp, maxLines = 1)
                    Text("配额 ${plan.effective}/${plan.baseLimit}", color = Hg.color.textTertiary, fontSize = 12.sp)
                    Text(plan.roi, modifier = Modifier.padding(start = 8.dp), color = Hg.color.textPrimary, fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}
