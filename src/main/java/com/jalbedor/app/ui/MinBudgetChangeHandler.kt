/*
 * Copies each edited text unchanged into the minimum-budget holder, with no parsing or validation.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class MinBudgetChangeHandler(
    private val minBudget: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        minBudget.value = text
    }
}
