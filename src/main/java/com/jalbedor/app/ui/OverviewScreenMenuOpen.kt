/*
 * Menu-button handler that sets the shared menu flag true, expanding the dropdown.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class OverviewScreenMenuOpen(private val menu: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        menu.value = true
    }
}
