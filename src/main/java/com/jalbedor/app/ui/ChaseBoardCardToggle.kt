package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.HgChaseCard

internal class ChaseBoardCardToggle(
    private val card: HgChaseCard,
    private val expanded: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Assigns a new set so observers see it; a second call collapses the card again.
        expanded.value = if (card.id in expanded.value) expanded.value - card.id else expanded.value + card.id
    }
}
