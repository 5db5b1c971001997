package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class RatioChangeHandler(
    private val ratioDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        // Stores the text verbatim, with no trimming or validation, and accepts empty input.
        ratioDelegate.value = p0
    }
}
