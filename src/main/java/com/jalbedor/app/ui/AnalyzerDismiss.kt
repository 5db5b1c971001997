package com.jalbedor.app.ui

internal class AnalyzerDismiss(
    private val selected: androidx.compose.runtime.MutableState<String?>,
    private val open: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Clears the selection before closing, so reopening starts with no agent chosen.
     */
    override fun invoke() {
        selected.value = null
        open.value = false
    }
}
