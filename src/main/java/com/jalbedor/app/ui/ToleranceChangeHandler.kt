/*
 * Copies each edited text unchanged into the tolerance holder, with no parsing or validation.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class ToleranceChangeHandler(
    private val tolerance: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        tolerance.value = text
    }
}
