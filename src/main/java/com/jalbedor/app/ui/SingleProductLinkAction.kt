/*
 * Selects single-product multi-link mode by writing its key into the shared operation state.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class SingleProductLinkAction(
    private val operation: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    operation.value = "single_product_multi_link"
  }
}
