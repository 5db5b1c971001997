/*
 * Combines user, connection, agent, strategy, event, API and subscription state in one immutable
 * value.
 */
package com.jalbedor.app.model

/**
 * Every argument is required; only officialApi and userSubscription may be null.
 */
data class DesktopSnapshot(
    val role: UserRole,
    val userName: String,
    val connections: ConnectionStatus,
    val agents: List<Agent>,
    val strategies: List<Strategy>,
    val events: List<AuditEvent>,
    val unreadMessages: Int,
    val officialApi: QianchuanOfficialApiStatus?,
    val modelProviders: List<ModelProviderInfo>,
    val userSubscription: UserSubscription?
)
