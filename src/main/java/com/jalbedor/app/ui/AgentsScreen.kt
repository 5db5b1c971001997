/*
 * Shows the agent list screen: a search box, status filter chips with counts, and either an
 * empty-state card or one row per agent. The list comes from store.agents, filtered first by the
 * status filter and then by a case-insensitive substring search. The caller holds the filter and
 * changes it through onFilter, while the search text lives only in this composable. Each row keeps
 * its own menu-open flag and coroutine scope. Menu actions run store.perform and pass its result
 * to store.showToast.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbedor.app.design.Hg
import com.jalbedor.app.design.HgInput
import com.jalbedor.app.model.Agent
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.launch

/** 投放页：Agent 列表 + 状态筛选与搜索 + ⋯ 操作菜单。 */
@Composable
fun AgentsScreen(
    store: AppStore,
    filter: AgentsFilter,
    onFilter: (AgentsFilter) -> Unit,
    onOpenAgent: (String) -> Unit,
    onCreate: () -> Unit,
    onEdit: (String) -> Unit,
) {
    // The search text is held with remember, so it resets when the screen leaves composition,
    // unlike the filter, which the caller keeps.
    var search by remember { mutableStateOf("") }
    // Trimming and lowercasing once means a query of only spaces becomes empty and matches every
    // agent, and "ABC " matches a name such as "myAbcAgent".
    val q = search.trim().lowercase()
    val visible = store.agents
        .filter { filter.matches(it) }
        .filter {
            // An empty query lets every agent through; otherwise a match in the name, target ID or
            // strategy name is enough.
            q.isEmpty() ||
                it.name.lowercase().contains(q) ||
                it.targetId.lowercase().contains(q) ||
                it.strategyName.lowercase().contains(q)
        }

    HgScreen {
        HgTopBar(
            title = "投放",
            trailing = {
                IconButton(onClick = onCreate) { Icon(Icons.Filled.Add, "创建 Agent") }
            },
        )
        // Pulling down only calls store.refreshNow; this screen does no loading of its own.
        HgPull(onRefresh = { store.refreshNow() }) {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 24.dp),
            ) {
                HgInput(
                    value = search,
                    onValueChange = { search = it },
                    placeholder = "搜索 Agent、计划 ID 或策略",
                )
                Spacer(Modifier.height(12.dp))
                HgChips(
                    items = AgentsFilter.entries.map { f ->
                        val count = store.agents.count { f.matches(it) }
                        f to (f.title + if (count > 0) " $count" else "")
                    },
                    selected = filter,
                    onSelect = onFilter,
                )
                Spacer(Modifier.height(12.dp))
                if (visible.isEmpty()) {
                    // This branch tells apart an empty store from one whose agents are all hidden
                    // by the filter or search.
                    if (store.agents.isEmpty()) {
                        HgEmptyCard(
                            title = "还没有投放 Agent",
                            message = "创建后，策略、预算、目标与每一次动作都会留下可验证记录。",
                            actionTitle = "创建第一个 Agent",
                            onAction = onCreate,
                        )
                    } else {
                        // Clearing resets both the caller-held filter and the local search, so
                        // every agent shows again.
                        HgEmptyCard(
                            title = "当前筛选下没有 Agent",
                            message = "调整状态筛选或清空搜索词后再试。",
                            actionTitle = "清除筛选",
                            onAction = { onFilter(AgentsFilter.all); search = "" },
                        )
                    }
                } else {
                    // The count is taken after both filters, so it can be lower than the chip
                    // totals.
                    Text("${visible.size} 个 Agent", fontSize = 12.sp, color = Hg.color.textTertiary)
                    Spacer(Modifier.height(8.dp))
                    visible.forEach { a ->
                        AgentMenuRow(store, a, onOpenAgent, onEdit)
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }
        }
    }
}

@Composable
private fun AgentMenuRow(
    store: AppStore,
    agent: Agent,
    onOpen: (String) -> Unit,
    onEdit: (String) -> Unit,
) {
    // The menu flag is per row, so opening one row's menu leaves the others closed.
    var menu by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Closes the menu, runs the action and shows its result message.
    fun act(action: String) {
        menu = false
        // The scope comes from rememberCoroutineScope, so the action is cancelled if this row
        // leaves composition before it finishes.
        scope.launch { store.showToast(store.perform(action, agent)) }
    }
    Box(Modifier.fillMaxWidth()) {
        // The Box anchors the DropdownMenu to this row, and the row's more button only opens it.
        HgAgentRow(agent, onClick = { onOpen(agent.id) }, onMore = { menu = true })
        DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
            // Operational agents offer pause and observe; all other agents offer resume and edit.
            if (agent.status.isOperational) {
                DropdownMenuItem(text = { Text("暂停") }, onClick = { act("pause") })
                DropdownMenuItem(text = { Text("观察") }, onClick = { act("observe") })
            } else {
                DropdownMenuItem(text = { Text("恢复") }, onClick = { act("resume") })
                // Edit skips act and store.perform: it closes the menu and hands the agent ID to
                // the caller.
                DropdownMenuItem(text = { Text("编辑") }, onClick = { menu = false; onEdit(agent.id) })
            }
        }
    }
}
