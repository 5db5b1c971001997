package com.jalbedor.app.model

/**
 * 审计事件。
 */
data class AuditEvent(
    val id: String,
    val agentId: String? = null,
    val kind: EventKind = EventKind.action,
    val severity: String = "info",
    val title: String,
    val summary: String,
    val occurredAt: String = "",
    var isRead: Boolean = false,
    val markable: Boolean = false
)
