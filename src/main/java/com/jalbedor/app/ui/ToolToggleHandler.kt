/*
 * Toggles one id in the tool set by assigning a new set: {a, b} with a gives {b}, and toggling
 * again gives {a, b}.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class ToolToggleHandler(
    private val id: String,
    private val tools: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        tools.value =
            if (tools.value.contains(id)) tools.value - id else tools.value + id
    }
}
