package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.HgChaseCard

internal class ChaseBoardCardToggle(
    private val card: HgChaseCard,
    private val expanded: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Assigns a new set so observers see it; repeated calls add nothing.
        expanded.value = expanded.value + card.id
    }
}
