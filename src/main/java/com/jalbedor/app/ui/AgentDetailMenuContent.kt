/*
 * Builds the agent detail dropdown's four items. Three pass the shared busy, scope, store, agent
 * and menu state to their own action helper. The stop item calls showStopConfirm with menu and
 * confirmStop instead of stopping directly.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.jalbedor.app.design.Hg
import com.jalbedor.app.model.Agent
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.CoroutineScope

internal class AgentDetailMenuContent(
    private val scope: CoroutineScope,
    private val busy: MutableState<String?>,
    private val menu: MutableState<Boolean>,
    private val store: AppStore,
    private val agent: Agent,
    private val confirmStop: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = { Text("进入监察") },
            onClick = { inspectAgent(busy, scope, store, agent, menu) },
        )
        DropdownMenuItem(
            text = { Text("仅观察") },
            onClick = { observeAgent(busy, scope, store, agent, menu) },
        )
        DropdownMenuItem(
            text = { Text("人工接管") },
            onClick = { takeoverAgent(busy, scope, store, agent, menu) },
        )
        // This lambda is remembered, so it keeps the first composition's menu and confirmStop even
        // after recomposition.
        DropdownMenuItem(text = { Text("停止 Agent", color = Hg.color.danger) }, onClick = remember { { showStopConfirm(menu, confirmStop) } })
    }
}
