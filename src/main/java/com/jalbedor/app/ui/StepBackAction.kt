package com.jalbedor.app.ui

import androidx.compose.runtime.MutableIntState

/** 向导返回上一步 */
class StepBackAction(
    private val step: MutableIntState,
) : () -> Unit {
    /**
     * Moves back by decrementing the shared step index by one. No lower bound is checked here,
     * so callers decide when stepping back is allowed.
     */
    override fun invoke() { step.intValue = step.intValue - 1 }
}
