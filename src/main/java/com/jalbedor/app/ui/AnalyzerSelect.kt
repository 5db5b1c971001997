/*
 * Stores the bound agent's id as the selection and clears the open flag, one instance per agent.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.Agent

internal class AnalyzerSelect(
    private val agent: Agent,
    private val selected: MutableState<String?>,
    private val open: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        selected.value = agent.id
        open.value = false
    }
}
