/*
 * Hides the stop confirmation by clearing confirmStop; no agent action runs.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState

internal class AgentDetailCancelConfirm(private val confirmStop: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { confirmStop.value = false }
}
