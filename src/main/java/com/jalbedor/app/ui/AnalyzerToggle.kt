package com.jalbedor.app.ui

/**
 * Click callback that inverts the analyzer's open flag on every call.
 */
internal class AnalyzerToggle(
    private val open: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { open.value = !open.value }
}
