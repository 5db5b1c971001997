package com.jalbedor.app.ui

import androidx.compose.runtime.MutableIntState

internal class IntervalChangeHandler(
    private val intervalDelegate: MutableIntState,
) : Function1<Int, Unit> {
    override fun invoke(p0: Int) {
        // Writes the value unchecked, since the 5–120 bounds come from the Stepper arguments.
        intervalDelegate.intValue = p0
    }
}
