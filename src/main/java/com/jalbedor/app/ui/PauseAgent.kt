/*
 * Forwards the agent, store, scope and the busy and menu states to performAgentAction with the
 * fixed action "pause".
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.Agent
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope

internal fun pauseAgent(
  busy: MutableState<String?>,
  scope: CoroutineScope,
  store: AppStore,
  agent: Agent,
  menu: MutableState<Boolean>,
) { performAgentAction(scope, busy, menu, store, agent, "pause") }
