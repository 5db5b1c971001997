/*
 * Maps agent, strategy, scene and event enums onto HgTone values and short Chinese display
 * strings. It also derives a budget-progress ratio, an ROI tone and loop-stage labels from an
 * Agent or a stage name. Every function is a stateless mapping, so callers may use them in any
 * order.
 */
package com.jalbedor.app.design

import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.AgentStatus
import com.jalbedor.app.model.EventKind
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.StrategyMode

// —— 通用状态色 ——

fun AgentStatus.tone(): HgTone = when (this) {
    // Any status not named in this when falls through to the neutral tone.
    AgentStatus.running -> HgTone.success
    AgentStatus.observing -> HgTone.info
    AgentStatus.inspecting -> HgTone.accent
    AgentStatus.needsApproval, AgentStatus.pausedUser, AgentStatus.pausedEnvironment -> HgTone.warning
    AgentStatus.failed -> HgTone.danger
    else -> HgTone.neutral
}

// —— 中文展示名与状态色 ——

fun StrategyMode.tone(): HgTone = when (this) {
    // This when has no else, so adding a StrategyMode value stops compilation until a tone is
    // chosen here.
    StrategyMode.manual -> HgTone.neutral
    StrategyMode.humanAi -> HgTone.accent
    StrategyMode.aiAutonomous -> HgTone.info
}

fun StrategyMode.plainSummary(): String = when (this) {
    StrategyMode.manual -> "人工配置动作与参数，严格按规则触发"
    StrategyMode.humanAi -> "AI 起草方案与参数，你确认后才生效"
    StrategyMode.aiAutonomous -> "设定目标与护栏，AI 在运行时动态决策"
}

/** 场景短标签：推直播 / 推商品 */
fun SceneType.shortLabel(): String = when (this) {
    SceneType.live -> "推直播"
    SceneType.product -> "推商品"
}

/**
 * Event kinds are grouped so that action and verification share one tone, and analysis and monitor
 * share another.
 */
fun EventKind.tone(): HgTone = when (this) {
    EventKind.risk -> HgTone.danger
    EventKind.approval -> HgTone.warning
    EventKind.action, EventKind.verification -> HgTone.success
    EventKind.decision -> HgTone.accent
    EventKind.analysis, EventKind.monitor -> HgTone.info
    EventKind.system -> HgTone.neutral
}

// —— 预算与 ROI 派生 ——

val Agent.spendProgress: Double
    get() = if (budgetLimit > 0) (budgetSpent / budgetLimit).coerceIn(0.0, 1.0) else 0.0

val Agent.roiTone: HgTone
    get() {
        // Without an actual ROI there is nothing to compare, so the tone stays neutral.
        val roi = actualRoi ?: return HgTone.neutral
        // Branches are checked in order. With targetRoi 2.0 and breakEvenRoi 1.2, roi 2.5 gives
        // success, 1.5 gives warning and 0.8 gives danger, while any roi at or below zero stays
        // neutral.
        return when {
            roi <= 0 -> HgTone.neutral
            roi >= targetRoi -> HgTone.success
            roi >= breakEvenRoi -> HgTone.warning
            else -> HgTone.danger
        }
    }

/** 循环阶段中文标签；未知阶段原样返回。 */
fun loopStageLabel(stage: String): String = when (stage.uppercase()) {
    "" -> "等待下一轮"
    "OBSERVE" -> "观察数据"
    "NORMALIZE" -> "数据归一化"
    "ANALYZE" -> "分析数据"
    "DECIDE" -> "生成判断"
    "GUARD" -> "护栏校验"
    "EXECUTE" -> "执行动作"
    "VERIFY_IMMEDIATE" -> "即时验证"
    "VERIFY_EFFECT" -> "效果验证"
    "SCHEDULE" -> "等待下一轮"
    "PAUSED_USER" -> "人工暂停"
    "PAUSED_ENVIRONMENT" -> "环境暂停"
    "NEEDS_APPROVAL" -> "等待审批"
    "UNCERTAIN" -> "等待人工核验"
    "STANDBY_LIVE_OFF" -> "未开播待命"
    "RETRY" -> "等待重试"
    "STOPPED" -> "已停止"
    else -> stage
}
