/*
 * Callback bound to one SceneType option that writes that option into scene, unless it was
 * constructed with locked set to true.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.SceneType

internal class StrategySceneSelect(
    private val locked: Boolean,
    private val item: SceneType,
    private val scene: MutableState<SceneType>
) : Function0<Unit> {
    override fun invoke() {
        if (!locked) {
            scene.value = item
        }
    }
}
