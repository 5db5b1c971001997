/*
 * Resets the Strategy Center selection by nulling two shared Compose states, so composables
 * reading them recompose with nothing chosen.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.StrategyMode

/** Clears the selected Strategy Center mode and scene. */
class StrategyCenterScreenResetAction(
    private val mode: MutableState<StrategyMode?>,
    private val scene: MutableState<SceneType?>,
) : () -> Unit {
    /**
     * Takes no arguments, so an instance can be passed wherever a plain () -> Unit callback is
     * expected.
     */
    override fun invoke() {
        mode.value = null
        scene.value = null
    }
}
