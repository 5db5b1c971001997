/*
 * Defines the agent list filters, each with a title, and decides by status which agents each
 * filter admits.
 */
package com.jalbedor.app.ui

import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.AgentStatus

enum class AgentsFilter(val title: String) { all("全部"), active("运行中"), approval("待审批"), paused("已暂停"), stopped("已停止");
    fun matches(agent: Agent) = when (this) {
        all -> true
        // Active defers to the status's own isOperational check rather than listing statuses.
        active -> agent.status.isOperational
        approval -> agent.status == AgentStatus.needsApproval
        paused -> agent.status == AgentStatus.pausedUser || agent.status == AgentStatus.pausedEnvironment
        // Completed and draft agents are shown under stopped too.
        stopped -> agent.status == AgentStatus.stopped || agent.status == AgentStatus.completed || agent.status == AgentStatus.draft
    }
}
