/*
 * Shows store.events through the shared EventList in a scrollable body; the top bar's back action
 * calls onClose.
 */
package com.jalbedor.app.ui

import androidx.compose.runtime.Composable
import com.jalbedor.app.store.AppStore

/** 完整日志（全屏覆盖层）：全部审计事件，按时间倒序。 */
@Composable
fun LogsScreen(store: AppStore, onClose: () -> Unit) {
    HgScreen {
        HgTopBar(title = "完整日志", onBack = onClose)
        HgScrollBody {
            EventList(store, store.events, "暂无日志", "Agent 的监控、决策、动作与校验会写入这里。")
        }
    }
}
