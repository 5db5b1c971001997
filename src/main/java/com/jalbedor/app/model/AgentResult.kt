/*
 * Carries an outcome flag, a message and an Agent that may be null.
 */
package com.jalbedor.app.model

data class AgentResult(
    val ok: Boolean,
    val message: String,
    val agent: Agent?,
)
