/*
 * Lists the agent detail sections, each carrying its display label.
 */
package com.jalbedor.app.ui

internal enum class AgentSection(val label: String) { overview("概览"), trend("走势"), chase("追投"), periods("时段"), audit("审计") }
