/*
 * Callback bound to one StrategyMode option that writes that option into the shared mode state
 * when invoked.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.StrategyMode

internal class StrategyModeSelect(
    private val item: StrategyMode,
    private val mode: MutableState<StrategyMode>
) : Function0<Unit> {
    override fun invoke() {
        mode.value = item
    }
}
