/*
 * Switches the chosen scene and always clears the plan id, even when the same scene is picked
 * again.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.SceneType

internal class SceneSelectAction(
    private val item: SceneType,
    private val scene: MutableState<SceneType>,
    private val planId: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
        scene.value = item
        planId.value = ""
  }
}
