/*
 * Lays out the overview top bar actions. A single MutableState flag is shared by the menu
 * handlers: the menu button sets it true, while dismissal and either item click set it false.
 * DropdownMenu reads that flag as its expanded state.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.jalbedor.app.store.AppStore

// Top bar actions: a menu button with its "create" dropdown, then a refresh button.
@Composable
internal fun RowScope.OverviewScreenTopBarContent(
    menu: MutableState<Boolean>,
    onCreateAgent: () -> Unit,
    onCreateStrategy: () -> Unit,
    store: AppStore,
    menuIcon: @Composable () -> Unit,
    createAgentLabel: @Composable () -> Unit,
    createStrategyLabel: @Composable () -> Unit,
    refreshIcon: @Composable () -> Unit
) {
    // Wrapping the button and the dropdown in one Box places the popup at the button's position.
    Box(
        contentAlignment = Alignment.TopStart,
        propagateMinConstraints = false
    ) {
        // Remembered without keys, so this handler instance survives recompositions.
        val onMenuOpen = remember { OverviewScreenMenuOpen(menu) }
        IconButton(
            onClick = onMenuOpen,
            content = menuIcon
        )
        val onMenuClose = remember { OverviewScreenMenuClose(menu) }
        DropdownMenu(
            expanded = menu.value,
            onDismissRequest = onMenuClose
        ) {
            OverviewScreenDropdownContent(
                onCreateAgent,
                onCreateStrategy,
                menu,
                createAgentLabel,
                createStrategyLabel
            )
        }
    }
    // The refresh button sits outside the Box, so it is laid out beside the menu button and plays
    // no part in placing the dropdown.
    IconButton(
        onClick = OverviewScreenRefreshToast(store),
        content = refreshIcon
    )
}
