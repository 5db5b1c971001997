/*
 * Lays out the overview screen as a padded, vertically scrolling column and picks one of three
 * states from the store. When loading has finished and there are no agents, it shows an
 * empty-state card. Before the first load it shows nothing. Otherwise it shows the summary
 * sections. Whenever the cloud is reported unhealthy, a warning and a settings link appear above
 * whichever state is shown.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalbedor.app.design.HgNotice
import com.jalbedor.app.design.HgTone
import com.jalbedor.app.store.AppStore

@Composable
internal fun OverviewScreenContent(
    store: AppStore,
    onOpenProfile: () -> Unit,
    onCreateAgent: () -> Unit,
    onOpenAgents: (AgentsFilter) -> Unit,
    onOpenAgent: (String) -> Unit,
    onOpenLogs: () -> Unit,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        if (!store.isCloudHealthy) {
            HgNotice(
                if (store.connections.cloud == "online") "本地执行链已中断，云端仍可查看历史数据；租约恢复前不会执行新的高风险动作。" else "云端连接已断开，已进入本机保护模式。",
                HgTone.warning
            )
            HgLink("去设置", onOpenProfile)
        }
        // hasLoadedOnce separates a store that is truly empty from one that has not loaded yet.
        if (store.agents.isEmpty() && store.hasLoadedOnce) {
            HgEmptyCard(
                "还没有投放 Agent",
                "绑定店铺、千川账号、投放对象、策略版本、预算与 ROI 目标后即可开始自动调控。",
                "创建第一个 Agent",
                onCreateAgent
            )
        } else if (store.agents.isEmpty() && !store.hasLoadedOnce) {
            // Nothing is shown until the first load has completed.
        } else {
            Hero(store)
            Pacing(store)
            StatusStrip(store, onOpenAgents)
            Running(
                store,
                onOpenAgent,
                remember(onOpenAgents) { OverviewScreenAllAgentsClick(onOpenAgents) }
            )
            Recent(store, onOpenLogs)
        }
    }
}
