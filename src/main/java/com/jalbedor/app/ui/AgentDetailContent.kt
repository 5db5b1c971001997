/*
 * Renders a scrollable detail page for one agent: a header, a chip row picking an AgentSection,
 * then the board for that section. The chosen section lives in caller-owned MutableState, so a
 * chip tap writes section.value and recomposition swaps the body below. Quota resets are launched
 * in the passed scope and their server answer is shown through the store's toast.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.HgAgentSurface
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AgentDetailContent(
  agent: Agent,
  store: AppStore,
  section: MutableState<AgentSection>,
  scope: CoroutineScope,
) {
  Column(
    Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Header(agent)
    // A missing surface is replaced by the empty one, so the trend and periods boards still get a
    // surface object.
    val surface = agent.surface ?: HgAgentSurface.empty
    // One chip per AgentSection entry, in declaration order, each labelled with its own label.
    HgChips(
      items = AgentSection.entries.map { it to it.label },
      selected = section.value,
      onSelect = { section.value = it },
    )
    when (section.value) {
      AgentSection.overview -> {
        HeadlineMetrics(agent)
        HgCard { SpendPaceContent(agent) }
        HgCard { ControlLoopContent(agent) }
      }
      // The weekly data has a second fallback, so a surface without weekly data still gets the
      // empty surface's value.
      AgentSection.trend -> WeeklyTrendBoard(surface.weekly ?: HgAgentSurface.empty.weekly)
      AgentSection.chase -> ChaseBoard(
        combinations = agent.surface?.combinations ?: emptyList(),
        onResetQuota = { combo ->
          scope.launch {
            // This runs in the caller's scope, outside composition. The combination's quota and
            // circuit breaker are reset on the server, and its answer is shown as a toast.
            store.showToast(store.perform("reset_quota", agent, combinationKey = combo.id))
          }
        },
      )
      // isLive holds only for the live scene.
      AgentSection.periods -> ControlSurfaceBoard(
        surface = surface,
        isLive = agent.scene == SceneType.live,
        standby = agent.isLiveStandby(),
      )
      AgentSection.audit -> AuditTab(store, agent)
    }
  }
}
