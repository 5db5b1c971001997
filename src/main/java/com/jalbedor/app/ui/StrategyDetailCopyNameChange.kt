/*
 * Text-change callback that writes each edited copy name into the shared copyName state.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class StrategyDetailCopyNameChange(
    private val copyName: MutableState<String>
) : Function1<String, Unit> {
    override fun invoke(name: String) {
        copyName.value = name
    }
}
