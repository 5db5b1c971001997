/*
 * Maps stored string codes to event kinds, and each kind carries its raw code and a display label.
 */
package com.jalbedor.app.model

enum class EventKind(val raw: String, val label: String) {
    monitor("monitor", "监控"),
    analysis("analysis", "分析摘要"),
    decision("decision", "决策摘要"),
    action("action", "动作执行"),
    verification("verification", "写后验证"),
    approval("approval", "审批流"),
    risk("risk", "风控熔断"),
    system("system", "系统状态");

    companion object {
        fun from(raw: String): EventKind {
            // Any code that matches no kind, including an empty one, falls back to action instead
            // of throwing.
            return entries.firstOrNull { it.raw == raw } ?: action
        }
    }
}
