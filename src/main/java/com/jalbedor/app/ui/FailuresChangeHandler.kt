package com.jalbedor.app.ui

import androidx.compose.runtime.MutableIntState

internal class FailuresChangeHandler(
    private val failuresDelegate: MutableIntState,
) : Function1<Int, Unit> {
    override fun invoke(p0: Int) {
        // Stores the value unchecked, since the 1–10 bounds come from the Stepper arguments.
        failuresDelegate.intValue = p0
    }
}
