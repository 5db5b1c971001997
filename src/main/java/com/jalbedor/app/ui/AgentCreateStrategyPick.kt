/*
 * Click handler that copies one strategy's id and then its name into two caller-owned states.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

import com.jalbedor.app.model.Strategy

internal class AgentCreateStrategyPick(
    private val strategy: Strategy,
    private val strategyId: MutableState<String>,
    private val strategyName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        strategyId.value = strategy.id
        strategyName.value = strategy.name
    }
}
