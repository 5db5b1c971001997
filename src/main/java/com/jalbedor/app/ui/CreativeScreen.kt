/*
 * Shows a fixed placeholder with a top bar whose back action calls onBack and a single empty-state
 * card; it reads no store and holds no state.
 */
package com.jalbedor.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 我的 → 创意中心。它不读任何数据，只有返回与说明。 */
@Composable
fun CreativeScreen(onBack: () -> Unit) {
    HgScreen {
        HgTopBar(title = "创意中心", onBack = onBack)
        Column(Modifier.padding(horizontal = 16.dp)) {
            HgEmptyCard(
                title = "创意中心暂未开放",
                message = "追投素材可在创建或修改 Agent 时从千川同步并选择。",
            )
        }
    }
}
