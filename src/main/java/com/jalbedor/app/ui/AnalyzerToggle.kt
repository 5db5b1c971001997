/*
 * Flips the shared open flag each time it is invoked.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class AnalyzerToggle(
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { open.value = !open.value }
}
