/*
 * Passes each string it receives unchanged into the wrapped breakEven state holder.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class BreakEvenInput(
    private val breakEven: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        breakEven.value = value
    }
}
