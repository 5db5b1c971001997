/*
 * Callback that flips the shared viral flag on each invocation.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

/** 切换 viral 开关 */
class ToggleViralAction(
    private val viral: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { viral.value = !viral.value }
}
