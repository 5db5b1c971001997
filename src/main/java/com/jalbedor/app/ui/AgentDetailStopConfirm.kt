/*
 * Confirms the stop by clearing confirmStop, then passing the "stop" action to performAgentAction
 * along with the shared scope, busy, menu, store and agent state.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.Agent
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope

internal class AgentDetailStopConfirm(
    private val confirmStop: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val menu: MutableState<Boolean>,
    private val store: AppStore,
    private val agent: Agent,
) : () -> Unit {
    override fun invoke() { confirmStop.value = false; performAgentAction(scope, busy, menu, store, agent, "stop") }
}
