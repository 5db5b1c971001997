/*
 * Renders the detail screen for one agent, which it looks up in the store by id; a missing agent
 * gets an empty-state card and nothing else. Otherwise the screen stacks a top bar,
 * pull-to-refresh content and a pinned bottom bar holding a start, pause or resume button and a
 * "更多" dropdown, with a stop confirmation dialog over them. The four remembered state holders and
 * the coroutine scope are created once and handed to the helpers. The helpers write them to open
 * and close the menu, mark an action as busy, or raise the dialog. performAgentAction is where an
 * action actually runs: it marks the action busy, closes the menu, awaits the store and then shows
 * the result as a toast. Header and AuditTab are read-only cards built from the agent's fields and
 * the store's events.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgButton
import com.jalbedor.app.design.HgButtonKind
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.design.HgFmt
import com.jalbedor.app.design.HgInfoRow
import com.jalbedor.app.design.HgPill
import com.jalbedor.app.design.HgRadius
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.design.shortLabel
import com.jalbedor.app.design.tone
import com.jalbedor.app.design.toneBackground
import com.jalbedor.app.design.toneColor
import com.jalbedor.app.model.Agent
import com.jalbedor.app.model.AgentStatus
import com.jalbedor.app.store.AppStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AgentDetailScreen(
    store: AppStore,
    agentId: String,
    onBack: () -> Unit,
    onEdit: (String) -> Unit,
) {
    // The agent is looked up again on every recomposition, so a deletion elsewhere switches this
    // screen to the empty card on the next pass; the null branch returns before any state below is
    // remembered.
    val agent = store.agent(agentId)
    if (agent == null) {
        HgScreen {
            HgTopBar(
                title = "投放",
                onBack = onBack,
            )
            HgEmptyCard(
                title = "Agent 不存在",
                message = "它可能已被删除或注销。",
            )
        }
        return
    }

    // Selected content section, starting at the overview and passed down to AgentDetailContent.
    val section = remember { mutableStateOf(AgentSection.overview) }
    // When true, the stop AlertDialog at the bottom of this function is composed.
    val confirmStop = remember { mutableStateOf(false) }
    // Key of the action in flight ("pause" or "resume") that drives the matching button's loading
    // spinner; null means nothing is running.
    val busy = remember { mutableStateOf<String?>(null) }
    // Whether the "更多" dropdown is expanded; performAgentAction resets it so the menu closes as
    // soon as an action starts.
    val menu = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    HgScreen {
        HgTopBar(
            title = agent.name,
            onBack = onBack,
            trailing = { AgentTopBarActions(agent, onEdit) },
        )

        // The weight gives the scrolling content all remaining height, which keeps the action row
        // below pinned at the bottom of the screen.
        Column(modifier = Modifier.weight(1f)) {
            HgPull(
                onRefresh = RefreshAction(store),
            ) {
                AgentDetailContent(agent, store, section, scope)
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Hg.color.canvas)
                .navigationBarsPadding()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only operational agents get the pause button; every other status falls through to a
            // start or resume button.
            if (agent.status.isOperational) {
                HgButton(
                    title = "暂停调控",
                    modifier = Modifier.weight(1f),
                    kind = HgButtonKind.secondary,
                    loading = busy.value == "pause",
                    onClick = { pauseAgent(busy, scope, store, agent, menu) },
                )
            } else {
                // Only a user pause counts as resumable, so other non-operational statuses show
                // "启动 Agent". Both labels watch the "resume" busy key because performAgentAction
                // maps "start" onto it.
                val resume = agent.status == AgentStatus.pausedUser
                HgButton(
                    title = if (resume) "恢复运行" else "启动 Agent",
                    modifier = Modifier.weight(1f),
                    loading = busy.value == "resume",
                    onClick = { startOrResumeAgent(resume, busy, scope, store, agent, menu) },
                )
            }
            Spacer(modifier = Modifier.size(8.dp))
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { openMenu(menu) }) {
                    Text("更多", color = Hg.color.textPrimary, fontSize = 14.sp)
                }
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = { closeMenu(menu) },
                ) {
                    // The menu content object is built with the shared state and invoked inside
                    // the DropdownMenu scope, so its items can set busy, close the menu or raise
                    // confirmStop.
                    with(AgentDetailMenuContent(
                        scope,
                        busy,
                        menu,
                        store,
                        agent,
                        confirmStop,
                    )) { invoke() }
                }
            }
        }
    }

    // The dialog is composed after the screen so it layers on top; tapping outside and pressing
    // "取消" both go through AgentDetailCancelConfirm.
    if (confirmStop.value) {
        AlertDialog(
            onDismissRequest = AgentDetailCancelConfirm(confirmStop),
            confirmButton = {
                TextButton(
                    onClick = AgentDetailStopConfirm(
                            confirmStop,
                            scope,
                            busy,
                            menu,
                            store,
                            agent,
                        ),
                ) { Text("停止", color = Hg.color.danger) }
            },
            dismissButton = {
                TextButton(onClick = AgentDetailCancelConfirm(confirmStop)) { Text("取消") }
            },
            title = { Text("停止 ${agent.name}？") },
            text = { Text("停止后 Agent 不再调控投放，需要时可重新启动。") },
        )
    }
}

/**
 * Runs a named store action for the agent in the screen's scope. For example, "start" sets busy to
 * "resume" and "pause" sets it to "pause", so the right button spins. The menu closes before the
 * coroutine launches. busy is cleared only after store.perform and showToast have both returned.
 */
internal fun performAgentAction(
    scope: CoroutineScope,
    busy: MutableState<String?>,
    menu: MutableState<Boolean>,
    store: AppStore,
    agent: Agent,
    action: String,
) {
    // "start" shares the busy indicator of the resume button
    busy.value = if (action == "start") "resume" else action
    menu.value = false
    scope.launch {
        val result = store.perform(action, agent)
        store.showToast(result)
        busy.value = null
    }
}

@Composable
internal fun Header(agent: Agent) {
    HgCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val tone = agent.status.tone()
            Text(
                text = agent.status.label,
                modifier = Modifier
                    .clip(CircleShape)
                    .background(toneBackground(tone))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                color = toneColor(tone),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.size(8.dp))
            HgPill(text = agent.scene.shortLabel())
            Spacer(modifier = Modifier.size(6.dp))
            HgPill(text = agent.executionMode.label)
            if (agent.isLiveStandby()) {
                Spacer(modifier = Modifier.size(6.dp))
                HgPill(text = "未开播")
            } else if (agent.isLiveActive()) {
                Spacer(modifier = Modifier.size(6.dp))
                HgPill(text = "直播中", tone = HgTone.success)
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        HgLoopTrack(stage = agent.loopStage)

        Spacer(modifier = Modifier.height(8.dp))

        HgInfoRow(
            label = "投放对象",
            value = agent.targetId.ifEmpty { "尚未同步" },
            mono = true,
        )
        Hairline()
        HgInfoRow(
            label = "绑定策略",
            value = if (agent.strategyName.isEmpty()) {
                "未绑定"
            } else {
                "${agent.strategyName} · v${agent.strategyVersion}"
            },
        )
        Hairline()
        HgInfoRow(label = "最近数据", value = HgFmt.relative(agent.lastObservedAt))
    }
}

@Composable
internal fun AuditTab(store: AppStore, agent: Agent) {
    val events = store.events.filter { it.agentId == agent.id }
    val journals = agent.surface?.journals ?: emptyList()
    val intervals = agent.surface?.intervals ?: emptyList()

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        HgCard {
            MainTimelineBoard(intervals)
        }
        HgCard {
            JournalBoard(journals)
        }
        // The timeline and journal cards are always drawn, and this empty-state card is added only
        // when all three sources are empty.
        if (journals.isEmpty() && intervals.isEmpty() && events.isEmpty()) {
            HgEmptyCard(
                title = "暂无审计记录",
                message = "动作执行与写后校验记录会写入这里。",
            )
        }
        if (events.isNotEmpty()) {
            Text(
                text = "Agent 时间线",
                color = Hg.color.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "仅展示可审计摘要",
                color = Hg.color.textTertiary,
                fontSize = 12.sp,
            )
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(HgRadius.m.dp))
                    .background(Hg.color.surface)
                    .border(0.5.dp, Hg.color.separator, RoundedCornerShape(HgRadius.m.dp))
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            ) {
                // Shows at most the first 8 matching events. A hairline goes only between rows:
                // with 3 visible events, indices 0 and 1 get one and the last does not.
                val visible = events.take(8)
                visible.forEachIndexed { index, event ->
                    HgEventRow(event = event)
                    if (index < visible.size - 1) {
                        Hairline()
                    }
                }
            }
        }
    }
}
