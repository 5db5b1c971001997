/*
 * Renders a section listing the strategies for the current scene that the store reports as
 * available, one selectable row each. A row is shown selected when its ID equals strategyId.
 * Clicking a row hands that strategy and the shared ID and name states to AgentCreateStrategyPick.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.model.SceneType
import com.jalbedor.app.store.AppStore

/**
 * 绑定策略：列出当前场景可用的策略，点选即绑定到本 agent。
 */
class StrategyBindingSection(
    private val store: AppStore,
    private val scene: MutableState<SceneType>,
    private val strategyId: MutableState<String>,
    private val strategyName: MutableState<String>,
) {
@Composable
operator fun invoke() {
    HgSectionTitle("绑定策略", "决定 Agent 能执行哪些动作")
    Spacer(Modifier.height(8.dp))
    // The list is rebuilt each time this runs, so a scene change refreshes it.
    val options = store.strategies.filter { it.scene == scene.value && store.strategyIsAvailable(it) }
    // With no options, only this notice is shown and the loop draws nothing.
    if (options.isEmpty()) HgNotice("当前场景还没有可用策略，可以先创建一条策略再回来。", HgTone.info)
    options.forEach { strategy ->
        HgSelectRow(
            title = strategy.name,
            subtitle = "${strategy.mode.label} · v${strategy.version} · ${strategy.toolAllowlist.size} 个允许动作",
            selected = strategyId.value == strategy.id,
            onClick = AgentCreateStrategyPick(strategy, strategyId, strategyName),
        )
        Spacer(Modifier.height(8.dp))
    }
}
}
