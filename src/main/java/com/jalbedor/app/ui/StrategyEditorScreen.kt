package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgButtonKind
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.design.plainSummary
import com.jalbedor.app.model.Strategy
import com.jalbedor.app.model.StrategyDraft
import com.jalbedor.app.model.StrategyMode
import com.jalbedor.app.store.AppStore

/** 新建 / 编辑策略（全屏覆盖层，分步）。 */
@Composable
fun StrategyEditorScreen(
    store: AppStore,
    existing: Strategy?,
    onFinish: (String) -> Unit,
    onClose: () -> Unit,
) {
    // A new strategy starts from the draft defaults; an existing one from its own fields, with the
    // draft defaults where the strategy has none.
    val draft = remember {
        val base = StrategyDraft()
        existing?.let {
            StrategyDraft(
                name = it.name,
                description = it.description,
                mode = it.mode,
                scene = it.scene,
                businessMode = it.businessMode,
                executionMode = it.executionMode,
                platform = it.platform,
                goal = it.goal.orEmpty(),
                humanIdea = it.humanIdea.orEmpty(),
                modelProvider = it.modelProvider ?: base.modelProvider,
                modelName = it.modelName ?: base.modelName,
                toolAllowlist = it.toolAllowlist,
                parameterValues = it.parameterValues ?: base.parameterValues,
                strategyIR = it.strategyIR,
                operationMode = it.operationMode ?: base.operationMode,
                parameterJson = it.parameterJson,
                strategyIrJson = it.strategyIrJson,
            )
        } ?: base
    }
    val step = remember { mutableIntStateOf(0) }
    val name = remember { mutableStateOf(draft.name) }
    val description = remember { mutableStateOf(draft.description) }
    val goal = remember { mutableStateOf(draft.goal) }
    val idea = remember { mutableStateOf(draft.humanIdea) }
    val mode = remember { mutableStateOf(draft.mode) }
    val scene = remember { mutableStateOf(draft.scene) }
    val operation = remember { mutableStateOf(draft.operationMode) }
    val tools = remember { mutableStateOf(draft.toolAllowlist.toSet()) }
    // Numbers are kept as text so partial input stays editable; NextStepAction parses them.
    val ratio = remember { mutableStateOf(draft.parameterValues["budgetIncrementRatio"]?.toString().orEmpty()) }
    val minBudget = remember { mutableStateOf(draft.parameterValues["minBudgetIncrement"]?.toString().orEmpty()) }
    val tolerance = remember { mutableStateOf(draft.parameterValues["roiTolerance"]?.toString().orEmpty()) }
    val quota = remember { mutableStateOf(draft.parameterValues["chaseBudgetQuota"]?.toString().orEmpty()) }
    val interval = remember { mutableIntStateOf(draft.checkIntervalMinutes) }
    val failures = remember { mutableIntStateOf(draft.maxConsecutiveFailures) }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val synthesizing = remember { mutableStateOf(false) }
    val rationale = remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val steps = listOf("基础信息", "场景与经营方式", "投放思路", "参数与动作", "执行前仿真")
    // Scene and operation stay as they are while an agent bound to this strategy still uses it.
    val locked = existing != null && store.agents(boundTo = existing.id).any { store.agentUsesStrategy(it) }
    val last = step.intValue == steps.lastIndex

    HgScreen {
        HgTopBar(title = if (existing == null) "新建策略" else "编辑策略", onBack = onClose)
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(steps[step.intValue], fontWeight = FontWeight.SemiBold, color = Hg.color.textPrimary, fontSize = 13.sp)
            Text("第 ${step.intValue + 1} 步，共 ${steps.size} 步", color = Hg.color.textTertiary, fontSize = 12.sp)
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            error.value?.let { HgNotice(it); Spacer(Modifier.height(12.dp)) }
            when (step.intValue) {
                0 -> {
                    HgCard { StrategyEditorFields(name, description, goal)() }
                    Spacer(Modifier.height(12.dp))
                    HgCard { StrategyModeSection(mode) }
                }
                1 -> HgCard { StrategySceneSection(locked, scene, operation) }
                2 -> HgCard {
                    StrategyIdeaSection(
                        mode, idea, synthesizing, scope, store, draft, goal, scene, tools, rationale,
                        ratio, minBudget, tolerance, quota,
                    )
                }
                3 -> {
                    HgCard { StrategyNumberSection(ratio, minBudget, tolerance, quota, interval, failures) }
                    Spacer(Modifier.height(12.dp))
                    HgCard { StrategyToolSection(draft, tools) }
                }
                else -> HgCard { StrategyEditorInfoRows(name, mode, scene, tools, interval)() }
            }
        }
        Row(Modifier.fillMaxWidth().navigationBarsPadding().padding(16.dp)) {
            if (step.intValue > 0) {
                // Back is disabled while saving, so the step cannot change under the request.
                HgButton("上一步", kind = HgButtonKind.secondary, enabled = !saving.value, onClick = StepBackAction(step))
                Spacer(Modifier.padding(4.dp))
            }
            HgButton(
                title = if (last) {
                    if (existing == null) "保存策略" else "保存修改"
                } else {
                    "下一步"
                },
                modifier = Modifier.weight(1f),
                // A strategy needs a name before the wizard moves on.
                enabled = name.value.isNotBlank() && !saving.value,
                loading = saving.value,
                onClick = NextStepAction(
                    steps, scope, step, draft, existing, store, onFinish, saving, error,
                    name, description, goal, idea, mode, scene, operation, tools,
                    ratio, minBudget, tolerance, quota, interval, failures,
                ),
            )
        }
    }
}

/** 策略模式：每个模式一行，附一句说明。 */
@Composable
private fun StrategyModeSection(mode: MutableState<StrategyMode>) {
    HgSectionTitle("策略模式", "决定 AI 参与的程度")
    Spacer(Modifier.height(8.dp))
    StrategyMode.entries.forEach { item ->
        HgSelectRow(item.label, item.plainSummary(), mode.value == item, StrategyModeSelect(item, mode))
        Spacer(Modifier.height(8.dp))
    }
}

/**
 * 允许动作：策略只能调用勾选的千川工具。列出默认工具与策略已有的工具。
 */
@Composable
private fun StrategyToolSection(draft: StrategyDraft, tools: MutableState<Set<String>>) {
    HgSectionTitle("允许动作", "已选 ${tools.value.size} 个")
    Spacer(Modifier.height(8.dp))
    (StrategyDraft().toolAllowlist + draft.toolAllowlist).distinct().forEach { id ->
        HgSelectRow(toolLabel(id), id, tools.value.contains(id), ToolToggleHandler(id, tools))
        Spacer(Modifier.height(8.dp))
    }
}

private fun toolLabel(id: String): String = when (id) {
    "qianchuan.plan.budget.update" -> "调整预算"
    "qianchuan.plan.roi.update" -> "调整 ROI 目标"
    "qianchuan.plan.status.pause" -> "暂停计划"
    "qianchuan.plan.status.resume" -> "恢复计划"
    else -> id
}
