/*
 * Callback that sets the shared copyOpen state to false, hiding whatever it gates.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class StrategyDetailCloseCopy(
    private val copyOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        copyOpen.value = false
    }
}
