package com.jalbedor.app.ui

import com.jalbedor.app.model.Strategy

/** Passes the selected strategy's id to the open callback. */
class StrategyCenterScreenOpenAction(
    private val onOpen: (String) -> Unit,
    private val strategy: Strategy,
) : () -> Unit {
    override fun invoke() {
        // Only the id is passed, taken from the strategy captured at construction.
        onOpen(strategy.id)
    }
}
