/*
 * Shows events as a messages overlay and defines EventList, which LogsScreen reuses. The title
 * adds the unread count only when store.unreadCount is above zero. EventList shows an empty-state
 * card for an empty list, otherwise one card of event rows, each labelled with agentName.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import com.jalbedor.app.design.HgCard
import com.jalbedor.app.model.AuditEvent
import com.jalbedor.app.store.AppStore

/** 消息（全屏覆盖层）：事件消息，右上角全部已读。 */
@Composable
fun MessagesScreen(store: AppStore, onClose: () -> Unit) {
    // MessagesTopBarLink receives this scope together with the store; the scope lasts as long as
    // the screen stays composed.
    val scope = rememberCoroutineScope()
    HgScreen {
        HgTopBar(
            title = if (store.unreadCount > 0) "消息 · ${store.unreadCount} 条未读" else "消息",
            onBack = onClose,
            trailing = { MessagesTopBarLink(store, scope) },
        )
        HgScrollBody {
            EventList(store, store.events, "暂无消息", "审批、风控与系统通知会显示在这里。")
        }
    }
}

/** 事件列表：与概览的最近动作同样的行，行间细线。 */
@Composable
internal fun EventList(store: AppStore, events: List<AuditEvent>, emptyTitle: String, emptyMessage: String) {
    if (events.isEmpty()) {
        HgEmptyCard(title = emptyTitle, message = emptyMessage)
    } else {
        HgCard(padding = 8) {
            events.forEachIndexed { i, e ->
                HgEventRow(e, agent = agentName(store, e))
                // The hairline goes only between rows, never after the last one.
                if (i < events.lastIndex) Hairline()
            }
        }
    }
}
