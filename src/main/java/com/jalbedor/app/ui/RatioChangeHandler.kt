/*
 * Copies each edited text unchanged into the ratio holder, with no parsing or validation.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class RatioChangeHandler(
    private val ratio: MutableState<String>,
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        ratio.value = text
    }
}
