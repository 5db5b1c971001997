package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.jalbedor.app.design.shortLabel
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.model.StrategyMode
import com.jalbedor.app.model.StrategySource
import com.jalbedor.app.store.AppStore

/** 策略页：可用 / 使用中 / 策略市场 / 我的策略，搜索与模式、场景筛选。 */
@Composable
fun StrategyCenterScreen(
    store: AppStore,
    onCreate: () -> Unit,
    onOpenStrategy: (String) -> Unit,
) {
    val search = remember { mutableStateOf("") }
    val tab = remember { mutableStateOf(StrategyTab.available) }
    val mode = remember { mutableStateOf<StrategyMode?>(null) }
    val scene = remember { mutableStateOf<SceneType?>(null) }
    var menu by remember { mutableStateOf(false) }

    // A strategy is in use when an agent that still uses its strategy is bound to it.
    val inUse = store.agents.filter { store.agentUsesStrategy(it) }.map { it.strategyId }.toSet()
    val q = search.value.trim().lowercase()
    val visible = store.strategies
        .filter {
            when (tab.value) {
                StrategyTab.available -> store.strategyIsAvailable(it)
                StrategyTab.inUse -> inUse.contains(it.id)
                // The market holds what operators and the platform published, not merchants' own.
                StrategyTab.market -> it.source != StrategySource.merchant && it.status == "published"
                StrategyTab.mine -> store.owns(it)
            }
        }
        .filter { mode.value == null || it.mode == mode.value }
        .filter { scene.value == null || it.scene == scene.value }
        // The search matches the name or the idea, as the placeholder says.
        .filter { q.isEmpty() || it.name.lowercase().contains(q) || it.humanIdea.orEmpty().lowercase().contains(q) }

    HgScreen {
        HgTopBar(
            title = "策略",
            trailing = {
                Box {
                    IconButton(onClick = { menu = true }) { Icon(Icons.Filled.FilterList, "筛选") }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        StrategyMode.entries.forEach { m ->
                            DropdownMenuItem(text = { Text(m.label) }, onClick = { mode.value = m; menu = false })
                        }
                        SceneType.entries.forEach { s ->
                            DropdownMenuItem(text = { Text(s.shortLabel()) }, onClick = { scene.value = s; menu = false })
                        }
                    }
                }
                IconButton(onClick = onCreate) { Icon(Icons.Filled.Add, "创建策略") }
            },
        )
        HgPull(onRefresh = { store.refreshNow() }) {
            StrategyCenterContent(visible, inUse, search, tab, mode, scene, onCreate, onOpenStrategy)
        }
    }
}
