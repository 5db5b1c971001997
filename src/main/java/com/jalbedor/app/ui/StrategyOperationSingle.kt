/*
 * Callback that selects the single-product operation value; locked is fixed at construction, so a
 * locked instance never changes operation.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class StrategyOperationSingle(
    private val locked: Boolean,
    private val operation: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        if (!locked) {
            operation.value = "single_product_multi_link"
        }
    }
}
