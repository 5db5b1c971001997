/*
 * Callback that sets the shared copyOpen state to true, showing what it gates.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class StrategyDetailOpenCopy(
    private val copyOpen: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        copyOpen.value = true
    }
}
