/*
 * Handles the create-strategy item: closes the dropdown first, then calls onCreateStrategy,
 * mirroring the agent item.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class OverviewScreenStrategyMenuItemClick(
    private val menu: MutableState<Boolean>,
    private val onCreateStrategy: () -> Unit
) : Function0<Unit> {
    override fun invoke() {
        menu.value = false
        onCreateStrategy()
    }
}
