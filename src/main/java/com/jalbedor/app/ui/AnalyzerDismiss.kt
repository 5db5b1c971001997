/*
 * Clears the shared selection state and sets the open flag false, as a no-argument callback.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class AnalyzerDismiss(
    private val selected: MutableState<String?>,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selected.value = null
        open.value = false
    }
}
