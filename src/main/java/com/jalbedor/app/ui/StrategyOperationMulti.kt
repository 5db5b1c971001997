/*
 * Callback that selects the multi-product operation value and does nothing when locked was true at
 * construction.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class StrategyOperationMulti(
    private val locked: Boolean,
    private val operation: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        if (!locked) {
            operation.value = "multi_product_multi_link"
        }
    }
}
