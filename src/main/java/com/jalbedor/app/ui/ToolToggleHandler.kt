package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class ToolToggleHandler(
    private val id: String,
    private val toolsDelegate: MutableState<Set<String>>,
) : Function0<Unit> {
    override fun invoke() {
        // Assigns a new set instead of mutating the old one, so Compose registers the change.
        toolsDelegate.value =
            if (toolsDelegate.value.contains(id)) toolsDelegate.value - id else toolsDelegate.value + id
    }
}
