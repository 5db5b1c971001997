/*
 * Callback that flips the shared race flag on each invocation.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

/** 切换 race 开关 */
class ToggleRaceAction(
    private val race: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() { race.value = !race.value }
}
