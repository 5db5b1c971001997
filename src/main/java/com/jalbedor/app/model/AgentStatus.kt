/*
 * Maps each agent status between its wire string (raw) and its display label, and treats running,
 * observing and inspecting as the operational states.
 */
package com.jalbedor.app.model

/**
 * Agent 状态枚举。
 */
enum class AgentStatus(val raw: String, val label: String) {
    draft("draft", "草稿"),
    scheduled("scheduled", "已调度"),
    running("running", "运行中"),
    observing("observing", "观察中"),
    inspecting("inspecting", "监察中"),
    pausedUser("paused_user", "人工暂停"),
    pausedEnvironment("paused_environment", "环境暂停"),
    needsApproval("needs_approval", "待审批"),
    stopping("stopping", "停止中"),
    stopped("stopped", "已停止"),
    completed("completed", "已完成"),
    failed("failed", "异常失败");

    val isOperational: Boolean
        get() = this == running || this == observing || this == inspecting

    companion object {
        /**
         * Matching is exact, so any unmatched raw string falls back to draft; for example,
         * "paused" yields draft rather than pausedUser.
         */
        fun from(raw: String): AgentStatus = entries.firstOrNull { it.raw == raw } ?: draft
    }
}
