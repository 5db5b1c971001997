/*
 * Callback that passes only the bound strategy's id to onEdit, ignoring its other data.
 */
package com.jalbedor.app.ui

import com.jalbedor.app.model.Strategy

internal class StrategyDetailEdit(
    private val onEdit: Function1<String, Unit>,
    private val strategy: Strategy
) : Function0<Unit> {
    override fun invoke() {
        onEdit.invoke(strategy.id)
    }
}
