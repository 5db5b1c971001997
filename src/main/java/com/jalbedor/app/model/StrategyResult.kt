/*
 * Carries a success flag, a message and a nullable strategy.
 */
package com.jalbedor.app.model

data class StrategyResult(
    val ok: Boolean,
    val message: String,
    val strategy: Strategy?
)
