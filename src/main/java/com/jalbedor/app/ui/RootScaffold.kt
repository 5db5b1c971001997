/*
 * Hosts the app's root Compose layout, switching between tab screens, drill-down pages and
 * full-screen covers. All navigation state lives in remembered local variables, and child screens
 * change it only through the lambdas passed to them. The selected tab is saved to shared
 * preferences so the app reopens on the same tab. The toast text lives in AppStore. This screen
 * renders it, and a timer clears it.
 */
package com.jalbedor.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalbedor.app.design.Hg
import com.jalbedor.app.store.AppStore
import kotlinx.coroutines.delay

/**
 * Builds the whole root UI from the store and local navigation state. Any change to tab, filter,
 * ids, profile page or cover recomposes it and swaps the visible screen.
 */
@Composable
fun RootScaffold(store: AppStore) {
    val context = LocalContext.current
    // Remembered so the preferences lookup runs once per composition and is not repeated on every
    // recomposition.
    val prefs = remember { context.getSharedPreferences("jalbedor", Context.MODE_PRIVATE) }
    // Restores the saved tab by matching its raw string. If the key is missing, the default
    // overview.raw matches overview. An unknown stored string finds no entry and also falls back
    // to overview.
    var tab by remember {
        mutableStateOf(
            RootTab.entries.firstOrNull { it.raw == prefs.getString("jalbedor.tab", RootTab.overview.raw) }
                ?: RootTab.overview,
        )
    }
    // The agents list filter is kept here rather than in AgentsScreen. This lets the overview's
    // onOpenAgents preset it before switching tabs.
    var filter by remember { mutableStateOf(AgentsFilter.all) }
    // A non-null agentId makes the agents tab show the detail for that id instead of the list. It
    // is not cleared on tab switches, so returning to the agents tab reopens the same detail.
    var agentId by remember { mutableStateOf<String?>(null) }
    var strategyId by remember { mutableStateOf<String?>(null) }
    // Holds one of the string keys matched in the profile branch below. Null, or any other value,
    // shows the main profile screen.
    var profilePage by remember { mutableStateOf<String?>(null) }
    // When set, this full-screen page is drawn over everything else until its callback resets it
    // to null.
    var cover by remember { mutableStateOf<Cover?>(null) }

    // Runs on the first composition as well as on every tab change, so the restored tab is written
    // back too. apply() saves in the background without blocking composition.
    LaunchedEffect(tab) { prefs.edit().putString("jalbedor.tab", tab.raw).apply() }

    // 吐司 2.2s 后自动收起
    LaunchedEffect(store.toast) {
        // Captures the message this run is timing. A null toast ends the effect at once.
        val current = store.toast ?: return@LaunchedEffect
        delay(2200)
        // The effect restarts whenever store.toast changes. This check also keeps an older timer
        // from clearing a different, newer message.
        if (store.toast == current) store.clearToast()
    }

    // The bar is hidden while any cover, agent detail, strategy detail or profile sub-page is
    // open. Those screens leave through their own back or close callbacks.
    val showTabBar = cover == null && agentId == null && strategyId == null && profilePage == null

    Box(Modifier.fillMaxSize().background(Hg.color.canvas)) {
        Column(Modifier.fillMaxSize()) {
            // Weight 1 gives the tab content all the height left after the 64dp tab bar, or the
            // full height when the bar is hidden.
            Box(Modifier.weight(1f)) {
                when (tab) {
                    // onOpenAgent sets agentId before switching tabs, so the agents tab opens
                    // directly on the detail. onOpenAgents clears agentId so the list shows
                    // instead of an earlier detail.
                    RootTab.overview -> OverviewScreen(
                        store,
                        onOpenAgent = { agentId = it; tab = RootTab.agents },
                        onOpenAgents = { s -> filter = s; agentId = null; tab = RootTab.agents },
                        onCreateAgent = { cover = Cover.CreateAgent },
                        onCreateStrategy = { cover = Cover.CreateStrategy },
                        onOpenLogs = { cover = Cover.Logs },
                        onOpenProfile = { tab = RootTab.profile },
                    )
                    RootTab.agents -> {
                        // Copying the delegated var into a local val lets Kotlin smart-cast it to
                        // a non-null String for AgentDetailScreen.
                        val id = agentId
                        if (id == null) {
                            AgentsScreen(
                                store, filter,
                                onFilter = { filter = it },
                                onOpenAgent = { agentId = it },
                                onCreate = { cover = Cover.CreateAgent },
                                onEdit = { cover = Cover.EditAgent(it) },
                            )
                        } else {
                            AgentDetailScreen(
                                store, id,
                                onBack = { agentId = null },
                                onEdit = { cover = Cover.EditAgent(it) },
                            )
                        }
                    }
                    // Mirrors the agents tab: strategyId picks between the list and the detail for
                    // that id.
                    RootTab.strategies -> {
                        val id = strategyId
                        if (id == null) {
                            StrategyCenterScreen(
                                store,
                                onCreate = { cover = Cover.CreateStrategy },
                                onOpenStrategy = { strategyId = it },
                            )
                        } else {
                            StrategyDetailScreen(
                                store, id,
                                onBack = { strategyId = null },
                                onEdit = { cover = Cover.EditStrategy(it) },
                            )
                        }
                    }
                    // The data tab has no sub-pages or covers, so it needs only the store.
                    RootTab.data -> DataCenterScreen(store)
                    RootTab.profile -> {
                        // Each sub-page gets a single back lambda that resets profilePage to null,
                        // which returns to ProfileScreen.
                        when (profilePage) {
                            "settings" -> SettingsScreen(store) { profilePage = null }
                            "account" -> AccountScreen(store) { profilePage = null }
                            "membership" -> MembershipScreen(store) { profilePage = null }
                            "creative" -> CreativeScreen { profilePage = null }
                            else -> ProfileScreen(
                                store,
                                onOpenSettings = { profilePage = "settings" },
                                onOpenMessages = { cover = Cover.Messages },
                                onOpenLogs = { cover = Cover.Logs },
                                onOpenAccount = { profilePage = "account" },
                                onOpenMembership = { profilePage = "membership" },
                                onOpenCreative = { profilePage = "creative" },
                            )
                        }
                    }
                }
            }
            if (showTabBar) {
                // 底部标签栏
                Row(
                    Modifier.fillMaxWidth()
                        .background(Hg.color.canvas)
                        .navigationBarsPadding()
                        .height(64.dp),
                ) {
                    // Every RootTab entry gets a slot. Adding an enum value adds a tab and needs a
                    // matching branch in the when above.
                    RootTab.entries.forEach { item ->
                        val selected = tab == item
                        // Weight 1 splits the row into equal slots, so each of the five entries
                        // takes a fifth of the width. The whole slot is the click target.
                        Column(
                            Modifier.weight(1f).fillMaxSize().clickable { tab = item }.padding(top = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Box {
                                Icon(
                                    item.icon, item.label, Modifier.size(22.dp),
                                    tint = if (selected) Hg.color.accentText else Hg.color.textTertiary,
                                )
                                // The profile icon gets an 8dp red dot at its top-right while
                                // unreadCount is above zero. The messages cover is opened from the
                                // profile screen.
                                if (item == RootTab.profile && store.unreadCount > 0) {
                                    Box(
                                        Modifier.align(Alignment.TopEnd).size(8.dp)
                                            .clip(CircleShape).background(Hg.color.danger),
                                    )
                                }
                            }
                            Text(
                                item.label, fontSize = 11.sp,
                                color = if (selected) Hg.color.accentText else Hg.color.textTertiary,
                                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            )
                        }
                    }
                }
            }
        }

        // 全局轻量吐司
        store.toast?.let { msg ->
            Box(
                Modifier.align(Alignment.BottomCenter)
                    .navigationBarsPadding()
                    .padding(bottom = if (showTabBar) 76.dp else 24.dp)
                    .clip(CircleShape)
                    .background(Hg.color.surfaceRaised)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            ) {
                // The toast sits 76dp up when the bar shows, which clears the 64dp bar with 12dp
                // to spare. Without the bar it sits 24dp up.
                Text(msg, color = Hg.color.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            }
        }

        // 全屏覆盖层（创建/编辑 Agent、策略、消息、日志）
        cover?.let { c ->
            Box(Modifier.fillMaxSize().background(Hg.color.canvas)) {
                // This is drawn last in the Box, so it covers the tab content, the bar and any
                // toast. Each onFinish shows the returned message and then closes the cover, so the
                // toast becomes visible once the cover is gone.
                when (c) {
                    // Passing null as the second argument makes the shared editor start empty. The
                    // edit branch passes store.agent(c.id) instead.
                    Cover.CreateAgent -> AgentCreateScreen(
                        store, null,
                        onFinish = { toast -> store.showToast(toast); cover = null },
                        onClose = { cover = null },
                    )
                    is Cover.EditAgent -> AgentCreateScreen(
                        store, store.agent(c.id),
                        onFinish = { toast -> store.showToast(toast); cover = null },
                        onClose = { cover = null },
                    )
                    // Same create-versus-edit pattern as agents: null for a new strategy,
                    // store.strategy(c.id) for an existing one.
                    Cover.CreateStrategy -> StrategyEditorScreen(
                        store, null,
                        onFinish = { toast -> store.showToast(toast); cover = null },
                        onClose = { cover = null },
                    )
                    is Cover.EditStrategy -> StrategyEditorScreen(
                        store, store.strategy(c.id),
                        onFinish = { toast -> store.showToast(toast); cover = null },
                        onClose = { cover = null },
                    )
                    // Messages and logs only need closing, so each gets a single lambda that
                    // clears the cover.
                    Cover.Messages -> MessagesScreen(store) { cover = null }
                    Cover.Logs -> LogsScreen(store) { cover = null }
                }
            }
        }
    }
}
