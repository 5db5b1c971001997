package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class QuotaChangeHandler(
    private val quotaDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        // Stores the raw string unchanged, so callers must parse and validate it themselves.
        quotaDelegate.value = p0
    }
}
