package com.jalbedor.app.ui

import androidx.compose.runtime.MutableState
import com.jalbedor.app.model.Agent
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope

/**
 * Only the resume flag picks the action; the other arguments go straight to performAgentAction.
 */
internal fun startOrResumeAgent(
  resume: Boolean,
  busy: MutableState<String?>,
  scope: CoroutineScope,
  store: AppStore,
  agent: Agent,
  menu: MutableState<Boolean>,
) {
  // A paused agent is resumed, any other one is started.
  val action = if (resume) "resume" else "start"
  performAgentAction(scope, busy, menu, store, agent, action)
}
