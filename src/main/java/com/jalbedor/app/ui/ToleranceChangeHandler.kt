package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class ToleranceChangeHandler(
    private val toleranceDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        // Writes the typed text as is, and no number check happens here.
        toleranceDelegate.value = p0
    }
}
