/*
 * Reports on hourly time-dimension analysis of the agent's account and scene from
 * HgShanghai.daysAgo(2) to HgShanghai.dayString().
 */
package com.jalbedor.app.data

import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.DiagnosisReport

internal fun ApiClient.diagnose(agent: Agent): DiagnosisReport {
    val end = HgShanghai.dayString()
    val start = HgShanghai.daysAgo(2)
    // A blank targetId passes an empty ad id list, and the report gets that blank value as planId.
    val targetIds = if (agent.targetId.isNotBlank()) listOf(agent.targetId) else emptyList()
    val (records, message) = fetchAnalysis(
        adAccountId = agent.adAccountId,
        dimension = "time",
        scene = agent.scene,
        grain = "hour",
        startDate = start,
        endDate = end,
        adIds = targetIds,
    )
    return HgAnalysisSummary.report(
        records = records,
        message = message,
        planId = agent.targetId,
    )
}
