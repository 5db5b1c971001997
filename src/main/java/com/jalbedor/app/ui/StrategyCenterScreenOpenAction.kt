package com.jalbedor.app.ui

import com.jalbedor.app.model.Strategy

/** Passes the selected strategy's id to the open callback. */
class StrategyCenterScreenOpenAction(
    private val onOpen: (String) -> Unit,
    private val strategy: Strategy,
) : () -> Unit {
    override fun invoke() {
        val onOpenStrategy = onOpen
        val selectedStrategy = strategy
        // Only the id is passed, taken from the strategy captured at construction.
        onOpenStrategy(selectedStrategy.id)
    }
}
