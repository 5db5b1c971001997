/*
 * Dismiss handler that sets the shared menu flag false, collapsing the dropdown.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class OverviewScreenMenuClose(private val menu: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        menu.value = false
    }
}
