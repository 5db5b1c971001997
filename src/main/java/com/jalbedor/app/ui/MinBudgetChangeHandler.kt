package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class MinBudgetChangeHandler(
    private val minBudgetDelegate: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(p0: String) {
        // Keeps the raw text unparsed, and an empty or non-numeric value is accepted.
        minBudgetDelegate.value = p0
    }
}
