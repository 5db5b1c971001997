/*
 * Callback that sets a shared Compose boolean state to false.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class ClearInvoiceAction(private val invoiceState: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        invoiceState.value = false
    }
}
