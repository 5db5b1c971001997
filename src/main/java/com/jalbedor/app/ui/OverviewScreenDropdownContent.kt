/*
 * Builds the two items of the create dropdown, each wired to a handler that closes the menu before
 * running its create callback.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

// Items of the "create" dropdown; the labels are the screen's constant composable lambdas.
@Composable
internal fun ColumnScope.OverviewScreenDropdownContent(
    onCreateAgent: () -> Unit,
    onCreateStrategy: () -> Unit,
    menu: MutableState<Boolean>,
    createAgentLabel: @Composable () -> Unit,
    createStrategyLabel: @Composable () -> Unit
) {
    // Keyed on onCreateAgent, so the same handler instance is kept across recompositions and
    // rebuilt only when that callback changes.
    val onAgentClick = remember(onCreateAgent) { OverviewScreenAgentMenuItemClick(menu, onCreateAgent) }
    DropdownMenuItem(
        text = createAgentLabel,
        onClick = onAgentClick
    )
    // Same pattern for the strategy item, keyed on its own callback.
    val onStrategyClick = remember(onCreateStrategy) { OverviewScreenStrategyMenuItemClick(menu, onCreateStrategy) }
    DropdownMenuItem(
        text = createStrategyLabel,
        onClick = onStrategyClick
    )
}
