/*
 * Writes each received string, unvalidated, into the wrapped budget state holder.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class BudgetInput(
    private val budget: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        budget.value = value
    }
}
