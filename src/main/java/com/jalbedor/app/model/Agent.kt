/*
 * Holds one agent's settings together with its latest server-reported spend, ROI, decision and
 * control data, and adds three derived checks. The today check hands lastObservedAt to
 * HgShanghai.isToday, and the two live checks read only scene, serverLoopStage and
 * liveBroadcastState.
 */
package com.jalbedor.app.model

import com.jalbedor.app.data.HgShanghai

/**
 * Only the var fields can be changed in place; the rest change only through copy(). As a data
 * class, equality and hashCode cover every constructor field, vars included. Both live checks
 * return false unless scene is live. With scene live, liveBroadcastState "LIVING" and
 * serverLoopStage "STANDBY_LIVE_OFF", isLiveStandby is true and isLiveActive is false, so the
 * stage wins. If liveBroadcastState is null and the stage is something else, both checks return
 * false.
 */
data class Agent(
    val id: String,
    var name: String,
    val platform: String = "douyin",
    var scene: SceneType = SceneType.product,
    var businessMode: BusinessMode = BusinessMode.productFeed,
    var executionMode: ExecutionMode = ExecutionMode.officialApi,
    var strategyId: String = "",
    var strategyVersion: String = "1",
    var strategyName: String = "",
    val strategySource: StrategySource = StrategySource.merchant,
    val strategyMode: StrategyMode = StrategyMode.manual,
    var status: AgentStatus = AgentStatus.draft,
    val loopStage: LoopStage = LoopStage.observe,
    val browserInstanceId: String = "",
    val shopId: String = "",
    val adAccountId: String = "",
    val targetId: String = "",
    var targetRoi: Double = 0.0,
    var breakEvenRoi: Double = 0.0,
    var budgetLimit: Double = 0.0,
    val budgetSpent: Double = 0.0,
    val revenue: Double = 0.0,
    val actualRoi: Double? = null,
    val lastHourSpend: Double? = null,
    val previousHourSpend: Double? = null,
    val oneHourSpendChangeRatio: Double? = null,
    val yesterdaySpend: Double? = null,
    val dailySpendAverage3d: Double? = null,
    val lastObservedAt: String? = null,
    val lastCycleAt: String? = null,
    val cycleCount: Int? = 0,
    val lastDecision: String? = null,
    val lastDecisionReason: String? = null,
    val lastAction: String? = null,
    val lastDataSource: String? = null,
    val runtimeHost: String? = null,
    val controlState: ControlSnapshot? = null,
    val controlActionRecords: List<ControlActionRecord>? = null,
    var updatedAt: String = "",
    val operationMode: String? = null,
    /** OFFLINE | LIVING — live 控投待播待机判断 */
    val liveBroadcastState: String? = null,
    /** STANDBY_LIVE_OFF | … — 后端循环阶段 */
    val serverLoopStage: String? = null,
    /** 服务端策略参数 JSON */
    val strategyParametersJson: String? = null,
    val nextTickAt: String? = null,
    /** 服务端展示态（hgAgentSurface） */
    val surface: HgAgentSurface? = null
) {
    /** 指标是否为当日统计（北京时间) */
    val metricsAreToday: Boolean
        get() = HgShanghai.isToday(lastObservedAt)

    /** 直播控投待播待机：后端处于 STANDBY_LIVE_OFF 或未开播 */
    fun isLiveStandby(): Boolean =
        scene == SceneType.live &&
            (serverLoopStage == "STANDBY_LIVE_OFF" || liveBroadcastState == "OFFLINE")

    /** 直播控投已开播 */
    fun isLiveActive(): Boolean =
        scene == SceneType.live && liveBroadcastState == "LIVING" && serverLoopStage != "STANDBY_LIVE_OFF"
}
