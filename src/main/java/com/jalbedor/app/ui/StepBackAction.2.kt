package com.jalbedor.app.ui

import androidx.compose.runtime.MutableIntState

/**
 * No lower bound is checked here, so callers decide when stepping back is allowed.
 */
private class StepBackAction(private val stepDelegate: MutableIntState) : () -> Unit {
    override fun invoke() {
        step -= 1
    }

    private var step: Int
        get() = stepDelegate.intValue
        set(value) {
            stepDelegate.intValue = value
        }
}
